/*
 * Takes a video link from the launching intent and downloads it into a save folder under a file
 * name the user can edit. The link is read from the intent's data URI, or else from its EXTRA_TEXT
 * string. gestisciFolder reads the folder from the default shared preferences, counts the files in
 * it and cuts a file name from the link; gestisciNomeFile then adds the extension, shortens the
 * name and normalizes it. Pressing start leads through an overwrite confirmation or the disclaimer
 * path to startDownload. startDownload hands the link to the system DownloadManager, or else to
 * DownloadFileAsync, which streams the bytes itself and reports progress in a notification. The
 * activity finishes as soon as the download is handed off.
 */
package videodownloader.moviedownloader;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

public class VideoDownloaderBrowserActivity extends AppCompatActivity { //activity that downloads a video link received from an intent
    /**
     * Link from the intent's data URI; null when the link came as EXTRA_TEXT instead.
     */
    private Uri data = null;
    private NotificationManager notificationManager;
    private Button startBtn;
    private Notification notification;
    private TextView terms;
    /**
     * nomeFile starts empty so the click handler's comparison never sees null; output is the full
     * destination path, which startDownload and DownloadFileAsync both write to; dataS is the link
     * as text and is null when none was usable.
     */
    private String nomeFile="", folderString, output = "", dataS, fileExtension;

    /**
     * Size in whole megabytes from integer division, e.g. 5,000,000 bytes gives 4; 0 when the
     * length is unknown.
     */
    private int pesoVideo;
    /**
     * Highest percentage already shown in the notification; startDownload resets it to 0.
     */
    private int progresso;
    /**
     * Notification id chosen per async download, a multiple of 10 from 0 to 9990.
     */
    private int notificationN;
    private EditText editFileName;
    private TextView textSaveFolder;
    /**
     * Static so showDisclaimer can compare it; set in both onCreate and onResume.
     */
    private static String PACKAGE_NAME;
    Long downloadID;
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    /**
     * Entry count of the save folder, used in the fallback name File_<nFiles><extension>.
     */
    private int nFiles;


    /**
     * Re-reads the preferences so a folder changed elsewhere is used, and re-derives nomeFile; the
     * text views set in onCreate are not refreshed here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        PACKAGE_NAME = getPackageName();

        // settings must be assigned before gestisciFolder, which reads it.
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        gestisciFolder();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_downloader_browser);
        PACKAGE_NAME = getPackageName();
        // Asks for read access with request code 1; the answer arrives later in
        // onRequestPermissionsResult, so the code below runs without waiting for it.
        ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},1);
        Intent secondIntent = getIntent();
        data = secondIntent.getData();

        textSaveFolder = (TextView)findViewById(R.id.textSaveFolder);
        editFileName = (EditText)findViewById(R.id.editFileName);
        startBtn = (Button)findViewById(R.id.startBtn);



        // The data URI wins; shared plain text is the fallback source of the link.
        if(data!= null)
            dataS = data.toString();
        else{
            try {
                dataS = secondIntent.getStringExtra(Intent.EXTRA_TEXT);
            }catch(NullPointerException e){
                Log.w("Error","nullPointerException");
                alertboxGeneric("Error!",this.getString(R.string.noVideoLink),true);
                dataS=null;

            }

        }
        try{
            // An empty or single-space link shows an alert that finishes the activity when closed;
            // a null dataS makes equals throw, and the catch ends the process outright.
            if( dataS.equals("") || dataS.equals(" ")){alertboxGeneric("Error!",this.getString(R.string.noVideoLink),true); dataS = null;}
        }catch(NullPointerException e){

            System.exit(0);
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        // Needed before gestisciFolder below, which reads the download folder from it.
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Keeps the soft keyboard hidden when the screen opens even though it has a text field.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Built up front so the async fallback can update it while downloading.
        configuraNotificationBar();
        gestisciFolder();
        textSaveFolder.setText(folderString);
        editFileName.setText(nomeFile);

        startBtn.setEnabled(true);
        editFileName.setEnabled(true);

        startBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only a name the user edited is reprocessed; the name shown at start has already
                // passed through gestisciNomeFile.
                if(!nomeFile.equals(editFileName.getText().toString())){
                    nomeFile = editFileName.getText().toString();
                    gestisciNomeFile();
                }
                File nuovoFile = new File(folderString+"/"+nomeFile);
                Log.i("CheckFile",folderString+"/"+nomeFile);
                // An existing file asks for overwrite confirmation; otherwise the disclaimer path
                // decides when to start.
                if(nuovoFile.exists()){
                    confermaAlert();
                }
                else{
                    showDisclaimer();


                }


            }
        });

    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 1 is handled; a grant does nothing extra and a denial only shows a
        // toast, the download flow goes on either way.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                } else {
                    Toast.makeText(this,"Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Yes disables the start button and downloads straight away, skipping the disclaimer; No only
     * closes the dialog.
     */
    protected void confermaAlert(){
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.exist));
        alertDialog.setMessage(getString(R.string.sure));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startBtn.setEnabled(false);
                alertDialog.cancel();
                startDownload();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                alertDialog.cancel();
            }
        });

        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.show();

    }

    protected void showDisclaimer(){
        // When the package name equals this string, a 4000 ms timer ticking every 1000 ms counts
        // down on the button (roughly 4, 3, 2, 1) and then downloads.
        if(PACKAGE_NAME.equals("android.support.v4")){
            new CountDownTimer(4000, 1000) {

                public void onTick(long millisUntilFinished) {
                    startBtn.setText("Download will start in: " + millisUntilFinished / 1000);
                }

                public void onFinish() {
                    startDownload();
                }
            }.start();
        }else if(settings.getBoolean("disclaimerDownload", true)){
            alertboxDisclaimerDownload(this, settings.edit());
        }else{
            startDownload();
        }

    }


    /**
     * Dialog cannot be dismissed by back or outside touch; one of its two buttons must be pressed.
     */
    private void alertboxDisclaimerDownload(Context con, final SharedPreferences.Editor editor){
        final Dialog dialog = new Dialog(con);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_disclaimer);
        dialog.setCancelable(false);

        final CheckBox checkRemind = (CheckBox) dialog.findViewById(R.id.checkRemind);
        final Button buttonCancel = (Button) dialog.findViewById(R.id.Button02);
        Button buttonApprove = (Button) dialog.findViewById(R.id.Button01);

        buttonApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores false so later calls to showDisclaimer skip the dialog; commit writes
                // synchronously before the download starts.
                if(checkRemind.isChecked()){
                    editor.putBoolean("disclaimerDownload", false);
                    editor.commit();
                }

                // startDownload already calls finish, so the dialog is dismissed on a finishing
                // activity.
                startDownload();

                dialog.dismiss();

            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                // Cancel leaves the start button enabled, so the user can try again.
                dialog.dismiss();
            }
        });


        dialog.show();
    }

    /**
     * Builds, but does not post, a notification with a custom progress layout set to 10 of 100;
     * tapping it opens MainActivity. Only onProgressUpdate posts it.
     */
    @SuppressLint("WrongConstant")
    private void configuraNotificationBar(){
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);

        notification = new Notification(R.mipmap.ic_launcher, getString(R.string.notificationTitle), System.currentTimeMillis());
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.contentView = new RemoteViews(getPackageName(), R.layout.download_progress);
        notification.contentIntent = contentIntent;
        notification.contentView.setImageViewResource(R.id.status_icon, R.mipmap.ic_launcher);
        notification.contentView.setTextViewText(R.id.status_text, "simulation in progress");
        notification.contentView.setProgressBar(R.id.status_progress, 100, 10, false);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    private void gestisciFolder(){
        // Default folder is "HD Movie Downloader" under external storage when no preference is
        // stored.
        folderString = settings.getString("downloadFolder", Environment.getExternalStorageDirectory().getAbsolutePath() + "/HD Movie Downloader");
        nFiles = 0;

        try {
            // listFiles returns null for a missing or unreadable directory, so length throws; the
            // nested catches retry without the slash, then with "//" collapsed, and end with 0.
            nFiles = new File(folderString+"/").listFiles().length;
        }catch(NullPointerException e){
            //me ne frego se non esiste


            try {
                nFiles = new File(folderString).listFiles().length;
            }catch(NullPointerException e2){
                //me ne frego se non esiste

                try {
                    // The collapsed path is kept in folderString and used for the download too.
                    folderString = folderString.replace("//","/");
                    nFiles = new File(folderString+"/").listFiles().length;

                }catch(NullPointerException e3){
                    nFiles = 0;
                }

            }

        }

        Log.i("nFiles",""+nFiles);
        if(dataS == null) return; //nessun link: l'alert noVideoLink è già mostrato
        try{
            nomeFile = dataS.substring(dataS.lastIndexOf("/"), dataS.length());
        }catch(StringIndexOutOfBoundsException e){
            alertboxGeneric("Error!",this.getString(R.string.noVideoLink),true);
        }


        fileExtension = Utils.getFileExtension(dataS);

        gestisciNomeFile();
    }

    /**
     * Order matters: the extension is added before the length check, so the check counts it, and
     * the slash removal runs last, after normalization.
     */
    private void gestisciNomeFile(){

        // contains is checked anywhere in the name, not only at the end.
        if(!nomeFile.contains(fileExtension)){
            nomeFile    += fileExtension;
            Log.i("notContainsExt", nomeFile);
        }


        // Names over 40 characters are replaced, e.g. nFiles 7 and ".mp4" give "File_7.mp4".
        if(nomeFile.length()>40){
            Log.w("gestisciNomeFile","nomeFile "+nomeFile);
            nomeFile = "File_"+nFiles+fileExtension;
        }

        //facciamo sostituire caratteri non accettabili da ciò che compone il percorso di salvataggio, in caratteri neutri

        nomeFile = Utils.normalizzaStringaPerDownload(nomeFile);


        // Strips the leading slash left by gestisciFolder along with any inner ones.
        nomeFile = nomeFile.replace("/","");


    }

    /**
     * Any exception while building or enqueueing the request switches to DownloadFileAsync in this
     * process. finish runs on both paths, so the async download runs after the activity has
     * finished.
     */
    private void startDownload() {
        DownloadManager downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
        progresso = 0;
        startBtn.setEnabled(false);
        Uri downloadUri = Uri.parse(dataS);

        try{
            output = folderString + "/" + nomeFile;
            Log.i("Output", output);
            DownloadManager.Request request = new DownloadManager.Request(downloadUri);
            // The destination is given as a file URI built from the plain path; the MIME type is
            // derived from the same path by Utils.
            request.setDestinationUri(Uri.parse("file://" + output));
            request.setMimeType(Utils.getMimeType("file://"+output));

            downloadManager.enqueue(request);
        }catch (Exception e){
            e.printStackTrace();
            Log.i("getExternalPath",Environment.getExternalStorageDirectory().getAbsolutePath());
            new DownloadFileAsync().execute(dataS);
        }


        finish();
        Toast.makeText(this, "Download started", Toast.LENGTH_LONG).show();



    }

    protected void alertboxGeneric(String title, String mymessage, final boolean exit) {
        new AlertDialog.Builder(this).setMessage(mymessage).setTitle(title).setCancelable(false)
                .setNeutralButton(getString(R.string.alertClose), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if(exit)finish();
                    }
                }).show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Takes the link, publishes progress as percentage strings, and returns null on success or the
     * exception text on failure.
     */
    class DownloadFileAsync extends AsyncTask<String, String, String> {



        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            notificationN = new Random().nextInt(1000)*10;
        }

        @Override
        protected String doInBackground(String... aurl) {
            try {
                URL url = new URL(aurl[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // getContentLength gives -1 when the server sends no length; then no progress is
                // published below.
                int lengthOfFile = connection.getContentLength();
                pesoVideo = lengthOfFile/1048576;
                Log.d("ANDRO_ASYNC", "Lenght of file: " + pesoVideo);
                output = folderString + "/" + nomeFile;
                // The bytes come from a second stream opened by url.openStream; the connection
                // above only supplies the length.
                InputStream input = new BufferedInputStream(url.openStream());
                // Creates the folder and any missing parents before the file is opened.
                new File(folderString).mkdirs();
                // This local stream shadows the output field, so the qualified name is needed to
                // reach the path string.
                OutputStream output = new FileOutputStream(VideoDownloaderBrowserActivity.this.output);
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total +=  count ;
                    // percentage is computed on the length in bytes; unknown lengths report no progress
                    if (lengthOfFile > 0) {
                        // E.g. 524,288 of 2,097,152 bytes gives 25; total is a long so the
                        // multiplication by 100 cannot overflow int.
                        publishProgress(""+(int)((total*100)/lengthOfFile));
                    }
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {e.printStackTrace(); return e.toString();} //l'errore va a onPostExecute
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {

            // Only a strictly higher percentage rebuilds and posts the notification, so it is
            // posted at most about 100 times.
            if(Integer.parseInt(progress[0])>progresso){
                Log.d("ANDRO_ASYNC",progress[0]);
                progresso = Integer.parseInt(progress[0]);

                notification.contentView.setTextViewText(R.id.status_text, getText(R.string.downloading)+" "+nomeFile+".mp4 - "+pesoVideo+" Mb - "+progress[0]+" %");
                notification.contentView.setProgressBar(R.id.status_progress, 100, progresso, false);
                notificationManager.notify(notificationN, notification);
            }

        }

        @Override
        protected void onPostExecute(String errore) {
            try{
                // Removes every notification this app has posted, the progress one included,
                // before reporting.
                notificationManager.cancelAll();
                // Rethrowing turns the error text into the failure toast.
                if(errore != null) throw new Exception(errore); //download fallito
                Toast.makeText(VideoDownloaderBrowserActivity.this,""+getText(R.string.downloadOk)+" " +output,Toast.LENGTH_SHORT).show();
            }catch(Exception e){
                Toast.makeText(VideoDownloaderBrowserActivity.this,""+getText(R.string.downloadProblem),Toast.LENGTH_SHORT).show();
            }


        }
    }



}
