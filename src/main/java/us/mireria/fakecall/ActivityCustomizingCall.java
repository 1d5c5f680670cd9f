/*
 * Collects the details of a pretend incoming call: a caller name and number (typed, or picked from
 * contacts), an optional gallery photo, and a link to the voice screen. When the user taps next,
 * it saves them to the app's private SharedPreferences and starts ActivityCustomizingCall2.
 * Runtime permission requests route back through onRequestPermissionsResult using request codes 1
 * to 3. Picker results return through onActivityResult with codes 9 and 8. The imageUri field
 * carries the picked photo from that callback to the save step. Interstitial ads are shown at many
 * user actions through ads(), which reads unityReady, a flag set asynchronously from onCreate.
 */
package us.mireria.fakecall;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import com.flurry.android.FlurryAgent;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

import java.io.IOException;
import java.io.InputStream;

public class ActivityCustomizingCall extends Activity {

    private EditText name;
    private EditText number;
    private ImageView phonebook;
    private ImageView photo;
    private ImageView voice;
    private ImageView next;
    private CheckBox private_number;
    private CheckBox default_photo;
    /**
     * Holds the gallery image chosen in onActivityResult. Null means the default caller picture is
     * in use, and the next button then stores an empty "photo" string.
     */
    private Uri imageUri = null;

    /**
     * These copies let the anonymous listeners and dialogs below reach the activity without
     * writing ActivityCustomizingCall.this.
     */
    Context context = this;
    Activity activity = this;

    /**
     * This is the storage set requested before picking a photo below Android 13 (API 33);
     * permissions() chooses between it and the _33 set.
     */
    public static String[] storage_permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * From API 33 on, storage reads are split into per-media permissions, so this set replaces the
     * two legacy entries there.
     */
    public static String[] storage_permissions_33 = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_VIDEO
    };
    /**
     * The audio variants add RECORD_AUDIO to the matching storage set and must all be granted
     * before ActivityVoice opens.
     */
    public static String[] storage_permissionsAudio = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };
    public static String[] storage_permissions_33Audio = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.RECORD_AUDIO
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The first settings item shows a help dialog whose button triggers an ad, and the second
        // opens the store listing. Any other item falls through to the default handling.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if(id == R.id.action_settings) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(context);
            dlg.setTitle("How to use");
            dlg.setMessage("This app allows you to pretend that someone is calling to you. You can choose caller data and time of the call.");
            dlg.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                // do something when the button is clicked
                public void onClick(DialogInterface arg0, int arg1) {
                    ads();
                }
            });
            dlg.setIcon(android.R.drawable.ic_dialog_alert);
            dlg.show();
            return true;
        }else if(id == R.id.action_settings2){
            try{
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The market scheme opens this app's own store page. If nothing can handle it,
                // startActivity throws and an ad is shown instead.
                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(intent);
            }catch(Exception e){
                ads();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * An ad is shown only once the clock passes ActivityFirst.adsStartTime. The Unity interstitial
     * is used when its load callback has set unityReady, and a StartApp ad otherwise.
     */
    private void ads(){
        if(System.currentTimeMillis() > ActivityFirst.adsStartTime) {
            if (unityReady) {
                UnityAds.show(activity, "Interstitial_Android", new UnityAdsShowOptions(), null);
            } else {
                StartAppAd.showAd(activity);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Passes the back press to StartAppAd before the default handling finishes the activity.
        StartAppAd.onBackPressed(this);
        super.onBackPressed();
    }

    private SharedPreferences prefs;
    /**
     * Flipped to true only from the Unity load callback, so until that succeeds every ads() call
     * falls back to StartApp.
     */
    boolean unityReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for this screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        StartAppSDK.setUserConsent(this,
                "pas",
                System.currentTimeMillis(),
                true);
        // Initialization runs asynchronously. The interstitial is requested only after it
        // completes, and a failed initialization or load leaves unityReady false.
        UnityAds.initialize(getApplicationContext(), "YOUR_UNITY_GAME_ID", false, new IUnityAdsInitializationListener() {
            @Override
            public void onInitializationComplete() {
                // Initialization complete
                UnityAds.load("Interstitial_Android", new IUnityAdsLoadListener() {
                    @Override
                    public void onUnityAdsAdLoaded(String s) {
                        unityReady = true;
                    }

                    @Override
                    public void onUnityAdsFailedToLoad(String s, UnityAds.UnityAdsLoadError unityAdsLoadError, String error) {
                        // Something went wrong during ad load
                    }
                });
            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String error) {
                // Initialization failed
            }
        });
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .build(this, "YOUR_FLURRY_API_KEY");
        setContentView(R.layout.customcall);
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // "qq" defaults to true, so the first creation only stores false. On each later creation
        // the rate dialog appears unless "nevershowrate" or "rated" is true, and any exception
        // from it is ignored.
        if (!prefs.getBoolean("qq", true)) {
            if (!prefs.getBoolean("nevershowrate", false)) {
                if (!prefs.getBoolean("rated", false)) {
                    try{new RateDialog().showDialog(this);}catch(Exception e){}
                }
            }
        } else {
            prefs.edit().putBoolean("qq", false).commit();
        }
        name=findViewById(R.id.editText1);
        number=findViewById(R.id.editText2);
        phonebook=findViewById(R.id.imageView1);
        photo=findViewById(R.id.imageView2);
        voice=findViewById(R.id.imageView3);
        next=findViewById(R.id.imageView4);
        private_number=findViewById(R.id.checkBox1);
        default_photo=findViewById(R.id.checkBox2);
        // Checking discards the chosen image and restores the placeholder. Unchecking only shows
        // an ad, because onActivityResult unchecks this box itself after a photo is picked.
        default_photo.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                if (isChecked) {
                    imageUri=null;
                    photo.setImageResource(R.drawable.callermini);
                } else {
                    ads();
                }
            }
        });
        // Checking replaces the name with a fixed label and empties the number. It also locks both
        // fields and the contact picker. Unchecking unlocks them and restores the number hint but
        // leaves the label in the name field.
        private_number.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                if (isChecked) {
                    ads();
                    name.setText("Private number");
                    number.setText("");
                    name.setEnabled(false);
                    number.setEnabled(false);
                    phonebook.setEnabled(false);
                    number.setHint("");
                } else {
                    name.setEnabled(true);
                    number.setEnabled(true);
                    phonebook.setEnabled(true);
                    number.setHint("123456789");
                }
            }
        });

        //clear prefs
        prefs.edit().putString("photo","").commit();
        // Both keys are blanked each time the activity is created, so a photo or voice saved
        // during an earlier setup is not reused unless chosen again.
        prefs.edit().putString("voice","").commit();

        phonebook.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runtime permissions exist only from API 23. Below that the picker opens
                // directly; otherwise a missing grant sends request code 1 to
                // onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] perms = {Manifest.permission.READ_CONTACTS};
                    if (!hasPermissions(context, perms))
                        requestPermissions(perms, 1);
                    else
                        pickContact();
                }else
                    pickContact();
            }
        });

        photo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // permissions() is evaluated on each click, so API 33+ devices are asked for
                    // the media permissions instead of the legacy storage ones.
                    if (!hasPermissions(context, permissions()))
                        ActivityCompat.requestPermissions(ActivityCustomizingCall.this, permissions(),2);
                    else
                        pickPhoto();
                }else
                    pickPhoto();
            }
        });

        voice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!hasPermissions(context, permissionsAudio()))
                        ActivityCompat.requestPermissions(ActivityCustomizingCall.this, permissionsAudio(),3);
                    else
                        startActivity(new Intent(getApplicationContext(), ActivityVoice.class));
                }else
                    startActivity(new Intent(getApplicationContext(), ActivityVoice.class));
            }
        });

        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Name and number are stored exactly as shown in the fields, including the
                // private-number label. Photo becomes the URI string, or an empty string when no
                // image is chosen. The editor is committed before ActivityCustomizingCall2 starts
                // so that it can read the values.
                Editor ed = prefs.edit();
                ed.putString("name", name.getText().toString());
                ed.putString("number", number.getText().toString());
                if (imageUri != null) {
                    ed.putString("photo", imageUri.toString()).commit();
                } else {
                    ed.putString("photo","").commit();
                }
                ed.commit();
                startActivity(new Intent(getApplicationContext(),ActivityCustomizingCall2.class));
            }
        });
    }

    public static String[] permissions(){
        // Both selectors return the shared static arrays themselves, so a caller that modifies the
        // result changes what later calls see.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? storage_permissions_33 : storage_permissions;
    }
    public static String[] permissionsAudio(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? storage_permissions_33Audio : storage_permissionsAudio;
    }

    /**
     * Returns true below API 23, when context or the list is null, or when the list is empty.
     * Otherwise it returns false at the first permission not granted, so all must be granted to
     * get true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    private void pickContact() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
            // Request code 9 is matched in onActivityResult to fill the name and number.
            startActivityForResult(intent,9);
        } catch (Exception e) {
            ads();
        }
    }

    private void pickPhoto() {
        try {
            Intent choosePictureIntent = new Intent(Intent.ACTION_PICK);
            choosePictureIntent.setType("image/*");
            // Request code 8 is matched in onActivityResult to load the chosen image.
            startActivityForResult(choosePictureIntent,8);
        } catch (Exception e) {
            ads();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // An interrupted request hands back no permissions at all and opens nothing.
        if (permissions.length == 0) return;
        // The returned permission names are rechecked with hasPermissions rather than reading the
        // results array. The follow-up action runs only if every requested permission is now
        // granted.
        if (requestCode == 1 && hasPermissions(context,permissions)){
            pickContact();
        }else if (requestCode == 2 && hasPermissions(context,permissions)){
            pickPhoto();
        }else if (requestCode == 3 && hasPermissions(context,permissions)){
            startActivity(new Intent(getApplicationContext(), ActivityVoice.class));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        try{
            // The picked contact row supplies the ID and display name. When HAS_PHONE_NUMBER is
            // "1", a second query on the phone table by that ID takes the first number returned.
            if (requestCode == 9 && resultCode == Activity.RESULT_OK) {
                Cursor cursor = managedQuery(data.getData(),null,null,null,null);
                String nameContact = "";
                String numberContact = "";
                if (cursor.moveToFirst()) {
                    String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                    String hasnumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    if (hasnumber.equalsIgnoreCase("1")) {
                        Cursor pCur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                        pCur.moveToFirst();
                        numberContact = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        pCur.close();
                    }
                    nameContact = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                }
                // Empty strings mean nothing usable was found, so the user's own text is kept.
                if (!numberContact.equals(""))
                    number.setText(numberContact);
                if (!nameContact.equals(""))
                    name.setText(nameContact);
                ads();
            } else if (requestCode == 8 && resultCode == Activity.RESULT_OK && data != null) {
                imageUri = data.getData();
                Bitmap bitmap = decodeUri(imageUri);
                photo.setImageBitmap(bitmap);
                default_photo.setChecked(false);
            }
        }catch(Exception e){}
    }

    /**
     * The image is read twice: first for its size only, then for its pixels at a power-of-two
     * sample size. This keeps memory down for large photos while neither decoded side drops below
     * roughly 500 pixels.
     */
    private Bitmap decodeUri(Uri uri) throws IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // In bounds-only mode, decodeStream allocates no pixels and just fills outWidth and
        // outHeight.
        o.inJustDecodeBounds = true;
        InputStream bounds = getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(bounds, null, o);
        bounds.close();
        final int REQUIRED_SIZE = 500;
        int width_tmp = o.outWidth;
        int height_tmp = o.outHeight;
        // For example, 2000x1600 halves once to 1000x800 (scale 2), then stops because 1600/4 =
        // 400 is below 500. A 600x400 image keeps scale 1 and is decoded at full size.
        int scale = 1;
        // Halve the sample size until either side would drop below the required size
        while (true) {
            if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        // A new stream is opened because the bounds pass has already consumed the first one.
        InputStream pixels = getContentResolver().openInputStream(uri);
        Bitmap bmp = BitmapFactory.decodeStream(pixels,null,o2);
        pixels.close();
        return bmp;
    }
}
