/*
 * Backs up and restores one shared-preferences file through Android's key-value backup, with a
 * single SharedPreferencesBackupHelper registered in onCreate. The backup and restore callbacks
 * hand the work to BackupAgentHelper, which dispatches it to that helper, and only add log lines
 * around it.
 */
package com.rennono.gamekit.android.utils

import android.app.backup.BackupAgentHelper
import android.app.backup.BackupDataInput
import android.app.backup.BackupDataOutput
import android.app.backup.BackupHelper
import android.app.backup.SharedPreferencesBackupHelper
import android.os.ParcelFileDescriptor
import com.rennono.gamekit.logging.minfo
import java.io.IOException

class GameKitBackupAgent : BackupAgentHelper() {
    /**
     * The helper key is the package name plus the prefs file name. It must be the same at backup
     * and restore time, because BackupAgentHelper routes restored entities to helpers by this key.
     */
    private val prefsBackupKey: String
        get() = this.packageName + "." + PREFS_BACKUP_NAME

    override fun onCreate() {
        val helper: BackupHelper = SharedPreferencesBackupHelper(this, PREFS_BACKUP_NAME)
        this.addHelper(this.prefsBackupKey, helper)
    }

    @Throws(IOException::class)
    override fun onBackup(oldState: ParcelFileDescriptor, data: BackupDataOutput, newState: ParcelFileDescriptor) {
        minfo("Backup started")
        super.onBackup(oldState, data, newState)
        minfo("Backup completed")
    }

    @Throws(IOException::class)
    override fun onRestore(data: BackupDataInput, appVersionCode: Int, newState: ParcelFileDescriptor) {
        super.onRestore(data, appVersionCode, newState)
        // Logged after super.onRestore has already passed the data to the helper.
        minfo("Restoration started")
    }

    override fun onRestoreFinished() {
        super.onRestoreFinished()
        minfo("Restoration completed")
    }

    companion object {
        const val PREFS_BACKUP_NAME: String = "gamekit_backup_prefs"
    }
}
