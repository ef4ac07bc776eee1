/*
 * Drains the offline card interaction table in SQLite to the server, one row at a time. Each run
 * of onHandleIntent, triggered by CardInteractionSyncAlarmReceiver, reads the unsynced rows; when
 * none remain, it cancels that alarm and stops. For rows whose JSON marks offline file uploads,
 * each local file is first sent, base64 encoded, to an upload URL. The returned file URLs are
 * written back into the row's JSON before the row itself is sent. A row is deleted, or marked
 * synced, only after its send returns a result.
 */
package me.twig.twigme.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Base64;

import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;

import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.APILocalHelper;
import me.twig.twigme.helpers.OfflineDbHelper;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.FileUploadOfflineFilesModel;
import me.twig.twigme.models.SyncDataModel;
import me.twig.twigme.receivers.CardInteractionSyncAlarmReceiver;
import me.twig.twigme.receivers.SyncDataAlarmReceiver;
import me.twig.twigme.util.Utils;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This service is used to sync all offline card interaction data in SQLite with server
 *
 */

public class SyncCardInteractionService extends IntentService {

    /**
     * Application context, set at the start of each onHandleIntent and used by the helper methods
     * below.
     */
    private Context context;
    private OfflineDbHelper offlineDbHelper;

    public SyncCardInteractionService() {
        super(SyncCardInteractionService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        context = getApplicationContext();
        try {
            Log.e("TwigMe", "Service : "+"Card interaction : Started");
            // The database is opened and closed around each access here and below, rather than
            // held open during network calls.
            offlineDbHelper = new OfflineDbHelper(context);
            offlineDbHelper.open();
            ArrayList<SyncDataModel> dataList = offlineDbHelper.getUnSyncDataOfCardInteractionTable();
            offlineDbHelper.close();
            if (dataList != null && dataList.size() > 0) {
                // When there are rows but no connection, the alarm stays set, so a later tick
                // retries.
                if (Utils.isInternetAvailable(getApplicationContext())) {
                    SyncDataFromDB(dataList);
                } else {
                    Log.e("TwigMe", "Service : "+"Card interaction : Data available but no internet connection");
                }

            } else {
                // With no rows left, the alarm is cancelled through a fresh receiver instance.
                // This works because cancelAlarm rebuilds the matching PendingIntent itself.
                Log.e("TwigMe", "Service : "+"Card interaction : No data available");
                //Cancel the alarm after the offline database is empty
                new CardInteractionSyncAlarmReceiver().cancelAlarm(getApplicationContext());
                Log.e("TwigMe", "Service : "+"Card interaction : Stopped");
                stopSelf();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Releases the wake lock taken by startWakefulService on every path. This static
            // method works the same when called through either receiver class.
            SyncDataAlarmReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Sends each row in order with a blocking call. A row whose JSON holds offline upload markers
     * gets its files uploaded first. If that upload fails, the method returns and leaves this row
     * and all later rows for the next alarm. Any exception also ends the pass, after the rows
     * already handled.
     */
    private void SyncDataFromDB(ArrayList<SyncDataModel> list) {
        try {
            Log.e("TwigMe", "Service : "+"Card interaction : Data and internet available. Now syncing...");
            for (SyncDataModel data: list) {

                long id = data.getId();
                Log.e("TwigMe", "Service : "+"Card interaction : Sync Row Details=" + new Gson().toJson(data));
                if (data.getJsonData() != null && data.getJsonData().contains("upload_file_element_has_offline_upload_files")) {
                    String newJsonData = uploadFirstOfflineImages(data.getJsonData());
                    if (newJsonData == null) {
                        Log.e("TwigMe", "Service : "+"Card interaction : Sync Row failed because it has file upload element, which has some problem =");
                        return;
                    }
                    // The rewritten JSON is saved before the send, so the uploaded file URLs stay
                    // in the row even if the send below fails.
                    data.setJsonData(newJsonData);
                    offlineDbHelper = new OfflineDbHelper(context);
                    offlineDbHelper.open();
                    offlineDbHelper.setOfflineInteractionSendDataOfOfflineCardInteraction(data.getId(), newJsonData);
                    offlineDbHelper.close();
                }
                APILocalHelper apiLocalHelper = new APILocalHelper();
                // The row id set as the unique id travels with the call and is read back from the
                // result, where it picks the row to delete or mark.
                apiLocalHelper.setSetOfflineConnectionTimeOut(true);
                apiLocalHelper.setShowToastMessage(false);
                apiLocalHelper.setUniqueId(id);
                TwigmeAPI api = new TwigmeAPI();
                TwigmeAPI.CallResult result = api.fetchSynchronously(context, id, data.getUrl(), data.getMethod(), data.getJsonData(), true, apiLocalHelper, false);
                // A null result counts as a failed send; the row is left unsynced and is retried
                // on a later run.
                if (result != null) {
                    Log.e("TwigMe", "Service : "+"Card interaction : Row is Synced");
                    offlineDbHelper = new OfflineDbHelper(context);
                    offlineDbHelper.open();
                    long row = offlineDbHelper.deleteCardInteractionEntry(result.getApiLocalHelper().getUniqueId());
                    Log.e("TwigMe", "Offline interaction row deleted id="+result.getApiLocalHelper().getUniqueId()+" for card= "+data.getCardId());
                    offlineDbHelper.close();
                    if (row > 0) {
                        Log.e("TwigMe", "Service : "+"Card interaction : Row is deleted after successful synced");
                    } else {
                        // When the delete affects no row, the row's status is set to the synced
                        // value instead.
                        offlineDbHelper = new OfflineDbHelper(context);
                        offlineDbHelper.open();
                        offlineDbHelper.setSyncStatusOfOfflineCardInteraction(result.getApiLocalHelper().getUniqueId(), offlineDbHelper.getSyncStatusCardInteractionSynced());
                        offlineDbHelper.close();
                        Log.e("TwigMe", "Service : "+"Card interaction : Row is not deleted because of some problem. So updating status SYNCED in database");
                    }
                } else {
                    Log.e("TwigMe", "Service : "+"Card interaction : Failed to sync data.");
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites a row's JSON after uploading its offline files, or returns null on any failure.
     * Each top-level string value that contains both upload markers is parsed as a
     * FileUploadOfflineFilesModel. Every local file in it is uploaded to the model's upload URL
     * and its media is replaced by the returned file_url. The value is then replaced by the JSON
     * of the updated file list, while other values pass through unchanged.
     */
    private String uploadFirstOfflineImages(String jsonData) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    String value = null;
                    if (jsonObject.get(key) instanceof String) {
                        value = (String) jsonObject.get(key);
                    }
                    if (value != null && value.contains("upload_file_element_has_offline_upload_files") && value.contains("upload_file_element_with_offline_upload_files")) {
                        FileUploadOfflineFilesModel model = new Gson().fromJson(value, FileUploadOfflineFilesModel.class);
                        if (model != null && model.getUploadFileElementWithOfflineUploadFiles().size() > 0) {
                            for (FileUploadOfflineFilesModel.FileDetails fileDetails: model.getUploadFileElementWithOfflineUploadFiles()) {
                                JSONObject jsonObjectDataFiles = new JSONObject();
                                if (fileDetails.isMediaLocal()) {
                                    // Only POST uploads carry a body with the base64 file and its
                                    // type, extension, size and compressed fields; for other
                                    // methods the body is an empty JSON object.
                                    if (model.getUploadUrlMethod().equals("POST")) {
                                        String media = null;
                                        if (fileDetails.isMediaLocal()) {
                                            media = getMedia(fileDetails.getMedia());
                                        } else {
                                            media = fileDetails.getMedia();
                                        }
                                        // A local file that can't be read aborts the whole row.
                                        if (media == null) {
                                            return null;
                                        } else {
                                            jsonObjectDataFiles.put("media_type", fileDetails.getMediaType());
                                            jsonObjectDataFiles.put("media_ext", fileDetails.getMediaExt());
                                            jsonObjectDataFiles.put("media_size", fileDetails.getMediaSize());
                                            jsonObjectDataFiles.put("media", media);
                                            jsonObjectDataFiles.put("media_compressed", fileDetails.getMediaCompressed());
                                        }
                                    }
                                    if (fileDetails.isMediaLocal()) {
                                        Log.e("TwigMe", "Service : "+"Card interaction : Local file to S3 file="+fileDetails.getMedia());
                                    }
                                    APILocalHelper apiLocalHelper = new APILocalHelper();
                                    apiLocalHelper.setSetOfflineConnectionTimeOut(true);
                                    TwigmeAPI api = new TwigmeAPI();
                                    TwigmeAPI.CallResult result = api.fetchSynchronously(context, -1, model.getUploadUrl(), model.getUploadUrlMethod(), jsonObjectDataFiles.toString(), true, apiLocalHelper, false);
                                    // This upload is a blocking call. A null result, a response
                                    // without data, or data without file_url each makes the method
                                    // return null.
                                    if (result != null) {
                                        JSONObject responseJson = new JSONObject(result.getResponseText());
                                        if (responseJson.has("data")) {
                                            // getString returns data as text whether it is a
                                            // nested object or a string, and that text is then
                                            // parsed again as an object.
                                            JSONObject responseData = new JSONObject(responseJson.getString("data"));
                                            if (responseData.has("file_url")) {
                                                fileDetails.setMedia(responseData.getString("file_url"));
                                                Log.e("TwigMe", "Service : "+"Card interaction : S3 file received");
                                            } else {
                                                return null;
                                            }
                                        } else {
                                            return null;
                                        }
                                    } else {
                                        return null;
                                    }
                                } else {
                                    Log.e("TwigMe", "Service : "+"Card interaction : Skip file upload because already S3 file url");
                                }
                            }
                            // Only the file list is written back, as a JSON string, in place of
                            // the original value that wrapped it.
                            jsonObject.put(key, new Gson().toJson(model.getUploadFileElementWithOfflineUploadFiles()));
                        }
                    }
                } catch (JSONException e) {
                    // A JSON error on any key fails the whole rewrite.
                    e.printStackTrace();
                    return null;
                }
            }
            return jsonObject.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the whole file named by a file URI string into memory and returns it base64 encoded
     * with Base64.DEFAULT, which breaks lines every 76 characters. Returns null if the URI is
     * malformed or the file can't be read. The stream is closed by try-with-resources.
     */
    private String getMedia(String file) {
        try (InputStream iStream = context.getContentResolver().openInputStream(Uri.fromFile(new File(URI.create(file))))) {
            return Base64.encodeToString(IOUtils.toByteArray(iStream), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
