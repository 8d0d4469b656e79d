package br.com.valnolin.ponto

/**
 * Configurações centrais do app Ponto (kiosk).
 */
object AppConfig {
    /** URL-base do portal web. */
    const val BASE_URL = "https://timeclock.example"

    /** Host permitido. */
    const val ALLOWED_HOST = "timeclock.example"

    /** Arquivo texto com a versão publicada. */
    const val VERSION_CHECK_URL = "$BASE_URL/aplicativo/version.txt"

    /** APK publicado no servidor para download direto. */
    const val APK_DOWNLOAD_URL = "$BASE_URL/aplicativo/ponto-update.apk"

    /** Intervalo do verificador de atualização (1 h). */
    const val UPDATE_CHECK_INTERVAL_MS = 3_600_000L

    /** Tempo entre tentativas de reconexão (10 s). */
    const val RECONNECT_INTERVAL_MS = 10_000L
}
