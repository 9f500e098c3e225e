/*
 * Lets the user choose an export format for a report and then either open the exported file in a
 * viewer app or hand it to a send chooser as an attachment. Both actions pass the current format
 * string and flag to the session resources' exportResult. A spinner shows until the
 * FileDownloadHandler calls back. The format pair starts as ("pdf", 2) and is replaced only
 * through onFormatSelected. Session events are registered only between onResume and onPause.
 */
package com.syvozo.gmobile.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.ui.dialogs.ReportFormatSelectDialog;
import com.syvozo.gmobile.util.FileDownloadHandler;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.resources.Resources;

import java.io.File;

/**
 * Also acts as the format dialog's listener, so a chosen format arrives through onFormatSelected
 * and not through onClick.
 */
public class ExportReportActivity extends BaseActivity implements View.OnClickListener, ReportFormatSelectDialog.OnFormatSelectedListener {

    private TextView mReportFormat;
    /**
     * selectedFormat and selectedFormatFlag are always set together in onFormatSelected and passed
     * unchanged to every export request.
     */
    String selectedFormat;
    int selectedFormatFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.export_report_activity);

        findViewById(R.id.report_format_select).setOnClickListener(this);
        findViewById(R.id.view_report).setOnClickListener(this);
        findViewById(R.id.send_by_email).setOnClickListener(this);
        mReportFormat = (TextView) findViewById(R.id.report_format);

        // Sets a default format so an export works before the dialog is ever opened; it must come
        // after mReportFormat is assigned, because onFormatSelected writes the label.
        onFormatSelected("pdf", 2);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.report_format_select:
                new ReportFormatSelectDialog().show(getSupportFragmentManager(), ReportFormatSelectDialog.TAG);
                break;
            case R.id.view_report:
                downloadReport();
                break;
            case R.id.send_by_email:
                sendByEmail();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so session events reach this screen only while it
        // is in the foreground.
        registerForSessionEvents();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterForSessionEvents();
    }

    /**
     * When the session has no resources, nothing happens and no progress is shown; otherwise the
     * file is exported first and the send intent is built only in onSuccess.
     */
    private void sendByEmail(){
        Resources resources = Session.getCurrentSession().resources;
        if(resources != null) {
            showProgress();
            resources.exportResult(this, selectedFormatFlag, selectedFormat, new FileDownloadHandler() {

                @Override
                public void onError(int errCode) {
                    // A failed export only hides the spinner; the user gets no message.
                    hideProgress();
                }

                @Override
                public void onSuccess(File file) {
                    hideProgress();

                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    // A wildcard MIME type lets any app that accepts ACTION_SEND appear in the
                    // chooser, not only mail clients.
                    emailIntent.setType("*/*");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    // The authority is the package name plus ".fileProvider" and must match the
                    // provider declared in the manifest, or getUriForFile throws
                    // IllegalArgumentException.
                    emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(),
                            getApplicationContext().getPackageName() + ".fileProvider", file));

                    // Without this grant the receiving app could not read the content URI of the
                    // private file.
                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    emailIntent.putExtra(Intent.EXTRA_TEXT, "Report");
                    startActivity(Intent.createChooser(emailIntent, "Send email"));
                }
            });
        }
    }

    /**
     * Same export call as sendByEmail with the same null-resources guard, but the result is opened
     * in a viewer.
     */
    private void downloadReport(){
        Resources resources = Session.getCurrentSession().resources;
        if(resources != null) {
            showProgress();
            resources.exportResult(this, selectedFormatFlag, selectedFormat, new FileDownloadHandler() {

                @Override
                public void onError(int errCode) {
                    hideProgress();
                }

                @Override
                public void onSuccess(File file) {
                    hideProgress();
                    openFile(file);

                }
            });
        }
    }

    /**
     * Derives the MIME type from the file extension, e.g. a path ending in ".pdf" gives
     * "application/pdf"; an unknown extension leaves type null. The file is shared through the
     * same FileProvider authority with a read grant.
     */
    void openFile(File file){
        String url = file.getAbsolutePath();
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(),  getApplicationContext().getPackageName() + ".fileProvider",
                file), type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // With no viewer installed, the user is told so.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showSimpleInfoFragment(null, getString(R.string.error_no_report_viewer));
        }
    }


    /**
     * Stores the format pair and shows the format string on the label.
     */
    @Override
    public void onFormatSelected(String format, int value) {
        selectedFormat = format;
        selectedFormatFlag = value;
        mReportFormat.setText(format);
    }
}
