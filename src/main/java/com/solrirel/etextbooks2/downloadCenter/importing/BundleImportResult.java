/*
 * Immutable outcome of one bundle import: a status plus an optional bundle code and the space it
 * needs. The constructors chain to a single one that defaults the code to null and the space to 0.
 * toStringMessage builds a localized error line from the status's string resource, with extra
 * detail for NotEnoughMemory.
 */
package com.solrirel.etextbooks2.downloadCenter.importing;

import android.content.res.Resources;

import com.solrirel.etextbooks2.R;

import java.util.Locale;

public class BundleImportResult {
    private String bundleCode;
    private Status status;
    /**
     * Stays 0 unless a constructor supplies it; only the NotEnoughMemory message reads it.
     */
    private int spaceRequiredInMB;

    public BundleImportResult(Status status) {
        this(status, null);
    }

    public BundleImportResult(Status status, String bundleCode) {
        this(status, bundleCode, 0);
    }

    public BundleImportResult(Status status, String bundleCode, int requiredSpaceInMB) {
        this.status = status;
        this.bundleCode = bundleCode;
        this.spaceRequiredInMB = requiredSpaceInMB;
    }

    public BundleImportResult(Status status, int spaceRequiredInMB) {
        this(status, null, spaceRequiredInMB);
    }

    public String getBundleCode() {
        return bundleCode;
    }

    public Status getStatus() {
        return status;
    }

    public boolean isImported() {
        return status == Status.Imported;
    }

    public int getRequiredSpaceInMB() {
        return spaceRequiredInMB;
    }

    public String toStringMessage(final Resources res) {
        // The local variable shadows the status field, so the comparison below uses this.status.
        // The status text is lowercased with Locale.US and inserted into the error pattern.
        final String status = String.format(res.getString(R.string.package_download_error_message_pattern),
                res.getString(getStatus().getMessageResId()).toLowerCase(Locale.US));
        String additionalMessage = "";
        if (this.status == Status.NotEnoughMemory) {
            // The extra detail is joined with a leading space and formats the required megabytes
            // into its own pattern.
            additionalMessage = " " + String.format(res.getString(R.string.not_enough_space_additional_error_message_pattern),
                    getRequiredSpaceInMB());
        }
        return status + additionalMessage;
    }

    public enum Status {
        /**
         * Each status carries the string resource ID that toStringMessage uses as its message.
         */
        Imported(R.string.download_complete),
        NotFound(R.string.package_not_found),
        ProtocolNotSupported(R.string.network_protocol_didnt_set),
        Expired(R.string.package_expired),
        Corrupt(R.string.package_corrupt),
        NotEnoughMemory(R.string.not_enough_memory),
        AlreadyInLibrary(R.string.package_already_exist),
        SourceLocationAccessError(R.string.source_location_not_found),
        ConnectionTimeout(R.string.package_download_connection_timeout),
        UnknownError(R.string.error_unknown);

        private int messageResId;

        Status(int id) {
            messageResId = id;
        }

        public int getMessageResId() {
            return messageResId;
        }
    }
}
