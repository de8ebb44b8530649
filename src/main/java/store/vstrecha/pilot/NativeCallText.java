/*
 * Maps UI strings and call states to Russian, English or Spanish text, choosing by
 * L10n.language().
 */
package store.vstrecha.pilot;

final class NativeCallText {
  static String t(String ru, String en, String es) {
    // Only "en" and "es" are matched; every other language gets Russian.
    return "en".equals(L10n.language()) ? en : "es".equals(L10n.language()) ? es : ru;
  }
  static String state(String state) {
    switch (state) {
      case "loading": return t("Проверяем звонок…", "Checking call…", "Comprobando llamada…");
      case "connecting": return t("Подключаемся…", "Connecting…", "Conectando…");
      case "pending": return t("Вызываем…", "Calling…", "Llamando…");
      case "connected": return t("Соединено", "Connected", "Conectado");
      case "reconnecting": return t("Восстанавливаем связь…", "Reconnecting…", "Reconectando…");
      case "ended": return t("Звонок завершён", "Call ended", "Llamada finalizada");
      case "missed": return t("Нет ответа", "No answer", "Sin respuesta");
      case "declined": return t("Отклонено", "Declined", "Rechazada");
      case "cancelled": return t("Вызов отменён", "Call cancelled", "Llamada cancelada");
      case "busy": return t("Собеседник занят", "The other person is busy", "La otra persona está ocupada");
      // The fallback covers "failed", unknown states and "unavailable", which has no case of its
      // own.
      default: return t("Не удалось установить связь", "Connection failed", "No se pudo conectar");
    }
  }
}
