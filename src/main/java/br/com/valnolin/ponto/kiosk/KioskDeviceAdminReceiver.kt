package br.com.valnolin.ponto.kiosk

import android.app.admin.DeviceAdminReceiver

/** Device admin component; as device owner it lets MainActivity allow-list itself for lock task. */
class KioskDeviceAdminReceiver : DeviceAdminReceiver()
