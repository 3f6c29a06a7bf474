/*
 * Runs the screen that composes a new ad or edits an existing one, building every row, banner,
 * photo slot and button in code under formContainer; each builder returns the view id that the
 * next one is placed BELOW. Static AppUtils state drives setup: category and subcategory choose
 * the fields, and a non-empty editPostingData switches to edit mode with pre-filled values. Picked
 * or captured photos are decoded off the UI thread and recorded in photoSlots under "row:col"
 * keys. Posting validates locally, then PostingSubmitTask uploads the photos, their order and any
 * license photo, sends the encrypted ad, and finally posts the field map.
 */
package talmelia.pro.library.posting;

import talmelia.pro.library.R;
import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.util.Base64;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import app.net.HttpClient;
import app.service.SessionInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputEditText;

import app.core.AlertDialogFragment;
import app.core.AppUtils;
import app.core.BackgroundTask;
import app.core.DialogResultListener;
import app.core.FilePathResolver;
import app.core.KeyboardHeightAdjuster;
import app.core.WrapWidthTextView;

import talmelia.pro.library.commons.AppGlobals;
import talmelia.pro.library.MainScreen_cPro;
import talmelia.pro.library.account.CProCameraPhoto;
import talmelia.pro.library.account.MyPostings_cPro;

import com.r0adkll.slidr.Slidr;

import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrConfig;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;


public class PostAnAd_cPro extends FragmentActivity implements View.OnClickListener, DialogResultListener {
    /**
     * True only when onCreate found non-empty AppUtils.editPostingData and the parsed data has a
     * posting_id. It selects the Update text on the button, skips the server-side content check,
     * reuses the stored photo host and changes the success message and broadcast codes.
     */
    private boolean isEditing = false;
    /**
     * Photo host for this posting, chosen once in onCreate by pickServerHost. It builds the URLs
     * for photo uploads, the license upload, the photo-order call and the download of existing
     * photos, and it is sent back inside photo_info so a later edit reuses it.
     */
    String serverHost = "";
    /**
     * Key/value data of the ad being edited, parsed by loadEditData. Keys are server names such as
     * "title", "text" and "photo_info", plus lower-cased field labels such as "make" taken from
     * the extra list; buildFieldRow reads them to pre-fill the edit boxes.
     */
    HashMap formData = new HashMap();
    TextView titleView, progressText;
    Button submitButton;
    RelativeLayout contentLayout, loadingOverlay;
    ScrollView scrollView;
    /**
     * Parent of all generated form views; every lookup by tag (":l" plus icon, ":p" photo overlay,
     * ":x" remove button, ":e" edit box, ":t" label, ":r" error line, ":c" title counter) goes
     * through it.
     */
    RelativeLayout formContainer;
    /**
     * Fixed width of the right-aligned label column in each field row and of the Photos header, so
     * edit boxes line up.
     */
    int labelWidth = AppUtils.dpToPx(80f);
    String labelColor = "#555555";
    int screenWidth;
    /**
     * maxImageWidth and maxImageHeight are the bounds handed to AppUtils.loadScaledBitmap before a
     * photo or license image is JPEG-encoded for upload.
     */
    int maxImageWidth = 900;
    int maxImageHeight = 900;
    /**
     * Remembers which source the user chose, so onRequestPermissionsResult reopens the camera or
     * the gallery after a permission is granted.
     */
    boolean cameraMode = false;
    /**
     * Maps a slot key "row:col" to either a local image file path or "existing_image_<n>" for a
     * photo already on the server. A key is present only while that slot shows a photo; its size
     * decides the photo requirement and its order decides the upload order.
     */
    HashMap photoSlots = new HashMap();
    /**
     * Slot key waiting for the remove confirmation (alert 6), or the slot being emptied by
     * clearAllPhotos; removeSelectedPhoto acts on it.
     */
    String selectedSlotKey = "";
    float density;
    /**
     * Maximum title length; enforced by an InputFilter and shown by the counter under the title
     * row, which turns red at this value.
     */
    int titleMaxLength = 140;
    int photoColumns = 2;
    /**
     * ceil(10 / 2) = 5 rows, so the grid holds 5 x 2 = 10 slots, the same number as
     * photoSlotCount.
     */
    int photoRows = (int) (Math.ceil((double) 10 / photoColumns));
    /**
     * Side of one square photo slot in pixels, set in buildPhotosSection and buildLicenseSection
     * from screenWidth. Example: a 1080px screen where 20dp is 60px gives (1080 - 6) / 2 - 60 =
     * 477.
     */
    int photoSize;
    /**
     * photoRow and photoColumn hold the slot the user last tapped; addPhotoToGrid puts the next
     * photo there when that slot is still empty.
     */
    int photoColumn;
    int photoRow;
    /**
     * Number of photos the edited ad already has on the server, set by ExistingPhotosTask from
     * photo_info. New uploads are numbered from this value plus one, so they do not reuse server
     * photo numbers.
     */
    int existingPhotoCount = 0;
    /**
     * Holds what Slidr.attach returns for swipe-to-close; no image loading goes through this
     * field.
     */
    SlidrInterface imageLoader;
    /**
     * latitude, longitude and location are copied in onCreate from either the IP-based or the GPS
     * values in AppGlobals. The coordinates are sent only when either one is larger than 0.01 in
     * magnitude, and the name only when it is not empty.
     */
    double latitude = 0.0, longitude = 0.0;
    String location = "";
    /**
     * 24 hex digits from generatePostingId for a new ad, or the posting_id from formData when
     * editing; it names the photos on the photo host.
     */
    String postingId = "";
    /**
     * Set by the first Post attempt; afterwards every text change re-runs validateRequiredFields
     * and a missing photo turns the Photos label red.
     */
    boolean submitAttempted = false;
    /**
     * True only when the top save button submits an edit; validation or server errors then return
     * to the main screen instead of showing an alert. onPostClick resets it to false.
     */
    boolean returnToMainOnError = false;

    ArrayList seekingCategories = new ArrayList() {{
        add("x4y :: Seeking Partner");
    }};

    /**
     * Entries are "code :: display name"; the code part uses the same three-letter category codes
     * as categoryFieldMap and AppUtils.subcategory.
     */
    ArrayList categoryNames = new ArrayList() {{
        add("cta :: Cars & Trucks");
        add("zip :: Free Stuff");
        add("ata :: Antiques");
        add("ppa :: Appliances");
        add("ara :: Arts & Crafts");
        add("sna :: Atvs, Utvs, Snowmobiles");
        add("pta :: Auto Parts");
        add("wta :: Wheels & Tires");
        add("baa :: Baby & Kids");
        add("bar :: Barter");
        add("bia :: Bicycles");
        add("bip :: Bicycle Parts");
        add("boo :: Boats");
        add("bpa :: Boat Parts");
        add("bka :: Books");
        add("bfa :: Business");
        add("cta :: Cars & Trucks");
        add("ema :: Cds, Dvds, Vhs");
        add("moa :: Cell Phones");
        add("cla :: Clothing & Acc");
        add("cba :: Collectibles");
        add("sya :: Computers");
        add("syp :: Computer Parts");
        add("usd :: Crowdfunding");
        add("ela :: Electronics");
        add("gra :: Farm & Garden");
        add("zip :: Free Stuff");
        add("fua :: Furniture");
        add("gms :: Garage Sales");
        add("foa :: General");
        add("haa :: Health And Beauty");
        add("hva :: Heavy Equipment");
        add("hsa :: Household");
        add("jwa :: Jewelry");
        add("maa :: Materials");
        add("mca :: Motorcycles");
        add("mpa :: Motorcycle Parts");
        add("msa :: Music Instr");
        add("pha :: Photo & Video");
        add("rva :: Recreational Vehicles");
        add("sho :: Shoes");
        add("sga :: Sporting");
        add("tia :: Tickets");
        add("tla :: Tools");
        add("taa :: Toys & Games");
        add("tra :: Trailers");
        add("vga :: Video Gaming");
        add("waa :: Wanted");

    }};

    /**
     * Each entry is "field key :: server key :: label :: mode", mode "i" giving a numeric keyboard
     * and "s" plain text. The label also forms the view tags, and several fields (Price, Age, Rent
     * / Price) share the server key item_price, so getFieldLabel maps that key back to the first,
     * Price.
     */
    ArrayList fieldSpecs = new ArrayList() {{
        add("tit :: title :: Title :: s");
        add("des :: text :: Description :: s");
        add("pri :: item_price :: Price :: i");
        add("age :: item_price :: Age :: i");
        add("ren :: item_price :: Rent / Price :: i");
        add("bdr :: item_bedrooms :: Bedrooms :: i");
        add("bth :: item_bathrooms :: Bathrooms :: i");
        add("yea :: xtra_year :: Model year :: i");
        add("mak :: xtra_make :: Make :: s");
        add("mod :: xtra_model :: Model :: s");
        add("mil :: xtra_miles :: Mileage :: i");
        add("vin :: xtra_vin :: VIN (Optional) :: s");
        add("pal :: xtra_pal :: PayPal.me link :: s");
        add("ven :: xtra_ven :: Venmo username :: s");
        add("cap :: xtra_cap :: Cash App $Cashtag :: s");
    }};

    /**
     * Top-to-bottom order of the field rows; filterVisibleFields keeps this order when it drops
     * hidden fields.
     */
    String[] fieldOrder = new String[]{ "tit", "yea", "mak", "mod", "mil",
                                        "vin", "pri", "age", "ren", "bdr",
                                        "bth", "des", "ven", "pal", "cap" };

    /**
     * Field keys shown for the current category, filled by filterVisibleFields before buildForm;
     * building, clearing, validating and submitting all walk this array.
     */
    String[] visibleFieldKeys = new String[]{};

    /**
     * Comma lists of the field keys shown per category or subcategory code. isFieldHidden starts
     * from "default", replaces it with the category entry if present, then with the subcategory
     * entry if present. Example: category sss with subcategory cta shows the car fields and no
     * tit, so the title is built from year, make and model.
     */
    HashMap categoryFieldMap = new HashMap() {{
        put("default", "tit, des");
        put("sss", "tit, pri, des");
        put("ppp", "tit, des");
        put("hhh", "tit, ren, bdr, bth, des");
        put("zip", "tit, des");
        put("bar", "tit, des");
        put("waa", "tit, des");
        put("usd", "tit, des, ven, pal, cap");
        put("cta", "yea, mak, mod, mil, vin, pri, des");
        put("rva", "yea, mak, mod, mil, vin, pri, des");
        put("mca", "yea, mak, mod, mil, vin, pri, des"); 
    }};

    /**
     * Counts retries after a "Server is not responding" failure; it is never reset, so only the
     * first such failure in this screen triggers a session refresh and resend.
     */
    int retryCount = 0;

    /**
     * Local path of the chosen license image, or empty when none is attached; submitPosting
     * requires it for license subcategories.
     */
    String licensePhotoPath = "";

    /**
     * dragSourceSlot and dragTargetSlot hold the ":p" overlay tags of the slot being dragged and
     * of the slot currently previewed as its swap partner; an empty target means no preview swap
     * is in place.
     */
    String dragSourceSlot = "";
    String dragTargetSlot = "";
    /**
     * Running number of the progress rows in the upload panel; showUploadRow derives each row's
     * view ids from it (12000 + n and up), and it is advanced after each completed upload and
     * after publishing.
     */
    int nextUploadIndex = 1;
    /**
     * The submitted field map, kept so SessionPrepareTask can put a fresh session id into it and
     * send it again.
     */
    HashMap pendingParams;
    int photoSlotCount = 10;	// total number of photos
    String accentColor = "#FF860B";
    /**
     * Fixed ids for the photo explanation block and for the featured-photo highlight behind the
     * first slot; setPhotoRowsVisible finds both with findViewById.
     */
    int photosLabelId = 238798321;
    int photoDropTargetId = photosLabelId + 1;


    /**
     * Runs on the UI thread after loadLicenseAsync or with null to clear. A bitmap shows the
     * overlay and shrinks the block to a photoSize square; null hides the overlay and widens the
     * block back to full width. Either way the loading panel is then hidden without scrolling.
     */
    private void setLicensePhoto(Bitmap licensePhoto, String licensePhotoPath) {
        RelativeLayout z = (RelativeLayout) formContainer.findViewWithTag("licensePhotoBlock");
        // The child tagged ":p" is the inflated photoOverlay holding the ImageView and the remove
        // button.
        RelativeLayout y = z.findViewWithTag(
                "licensePhotoBlock" + ":p");
        if (licensePhoto != null) {
            ((ImageView) y.findViewById(R.id.photoImage)).setImageBitmap(licensePhoto);
            y.setVisibility(View.VISIBLE);
            z.getLayoutParams().width = photoSize;
            z.getLayoutParams().height = photoSize;
            this.licensePhotoPath = licensePhotoPath;
        } else {
            y.setVisibility(View.GONE);
            this.licensePhotoPath = "";
            z.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            z.getLayoutParams().height = photoSize;
        }
        // true keeps the scroll position: onTransmitDone then only hides the loading panel.
        setTransmittingState(true);
    }

    private void scrollToY(int y) {
        scrollView.smoothScrollTo(0, y);
    }

    private void scrollToBottom() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Finishes progress row i built by showUploadRow: i + 12200 is the grey track, i + 12300 the
     * moving red block inside it, i + 12400 the hidden checkmark. The red block's animation is
     * stopped and the track is replaced by the checkmark.
     */
    private void showUploadResult(int i) {
        RelativeLayout rlSend = (RelativeLayout) findViewById(i + 12200);
        RelativeLayout rlFill = (RelativeLayout) findViewById(i + 12300);
        RelativeLayout rlCheck = (RelativeLayout) findViewById(i + 12400);
        rlFill.clearAnimation();
        rlSend.setVisibility(View.GONE);
        rlCheck.setVisibility(View.VISIBLE);
    }


    /**
     * Adds the license section below view i (or at the top for -1) and returns its id for
     * chaining. It starts GONE; refreshConditionalViews shows it for subcategories that need a
     * license. Tapping the empty block opens the license picker, and tapping a shown photo asks
     * for removal with alert 616, which onResult answers with clearLicensePhoto.
     */
    private int buildLicenseSection(int i) {
        int margin = AppUtils.dpToPx(20);
        // Same formula as the photo grid: half the width after the 6px gap between the two
        // columns, minus a 20dp margin, so the license square matches a photo slot.
        photoSize = (screenWidth - 3 * 2) / 2 - margin;

        RelativeLayout licenseSection = new RelativeLayout(this);
        licenseSection.setTag("License");
        int i0 = AppUtils.newViewId();
        licenseSection.setId(i0);
        licenseSection.setPadding(0, AppUtils.dpToPx(30), 0, 0);
        RelativeLayout.LayoutParams li = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (i != -1) li.addRule(RelativeLayout.BELOW, i);
        formContainer.addView(licenseSection, li);
        licenseSection.setVisibility(View.GONE);

        TextView licenseHeader = new TextView(this);
        licenseHeader.setText("Service license:");
        licenseHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        licenseHeader.setTextColor(Color.parseColor("#888888"));
        licenseHeader.setId(AppUtils.newViewId());
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headerParams.setMargins(AppUtils.dpToPx(20), 0, 0, AppUtils.dpToPx(4));
        licenseSection.addView(licenseHeader, headerParams);


        // The block starts full width and photoSize tall; setLicensePhoto turns it into a square
        // while a photo is shown.
        RelativeLayout licensePhotoBlock = new RelativeLayout(this);
        licensePhotoBlock.setId(AppUtils.newViewId());
        licensePhotoBlock.setTag("licensePhotoBlock");
        licensePhotoBlock.setBackgroundColor(Color.parseColor("#f5f5f5"));
        RelativeLayout.LayoutParams lparams2 = new RelativeLayout.LayoutParams(-1, photoSize);
        lparams2.setMargins(AppUtils.dpToPx(20), 0, AppUtils.dpToPx(20), 0);
        lparams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lparams2.addRule(RelativeLayout.BELOW, licenseHeader.getId());
        licenseSection.addView(licensePhotoBlock, lparams2);
        licensePhotoBlock.setOnClickListener(view -> launchLicensePicker());

        ImageView plusSign = new ImageView(this);
        plusSign.setId(AppUtils.newViewId());
        plusSign.setTag("licensePhotoBlock" + ":l");
        plusSign.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.addIcon, null));
        RelativeLayout.LayoutParams lparams3 = new RelativeLayout.LayoutParams(
                AppUtils.dpToPx(24), AppUtils.dpToPx(24));
        lparams3.addRule(RelativeLayout.CENTER_IN_PARENT);
        plusSign.setLayoutParams(lparams3);
        licensePhotoBlock.addView(plusSign);

        // The overlay is inflated once and stays in the block; its visibility, not its presence,
        // tells whether a license photo is shown.
        RelativeLayout photoLayoutFromXml = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.photoOverlay, null, false);
        photoLayoutFromXml.setTag("licensePhotoBlock" + ":p");
        RelativeLayout deleteLayout = (RelativeLayout) photoLayoutFromXml.findViewById(R.id.removePhotoButton);
        deleteLayout.setTag("licensePhotoBlock" + ":x");
        licensePhotoBlock.addView(photoLayoutFromXml);
        photoLayoutFromXml.setOnClickListener(view -> showAlertDialog(616,
                "", "Remove license photo?", true, true));

        return i0;
    }

    /**
     * Reduces a link or handle to its last path segment: the text is trimmed, one trailing slash
     * is removed and the part after the last "/" is returned. Example: " site.example/name/ "
     * becomes "name", and a bare "name" comes back unchanged. An empty string or a lone "/"
     * returns "".
     */
    private String lastPathSegment(String urlOrHandle) {
        String str = urlOrHandle.trim().replaceAll("/$", "");
        if (str.length() == 0) return "";
        String[] parts = str.split("/");
        String result = parts.length > 0 ? parts[parts.length-1] : str;
        return result;
    }

    /**
     * Opens a single-image chooser answered in onActivityResult with request code 888. Below API
     * 29 the picker opens only once AppUtils.checkPermission(this, 7) passes; otherwise the method
     * returns and waits for onRequestPermissionsResult. Any exception from starting the chooser is
     * swallowed.
     */
    private void launchLicensePicker() {
        resetPhotoOverlays();
        AppUtils.hideKeyboard(this);
        cameraMode = false;
        if(Build.VERSION.SDK_INT < 29 && !AppUtils.checkPermission(this, 7))
            return;

        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            //  888: license photo request
            startActivityForResult(Intent.createChooser(intent, "Select License Photo"), 888);
        } catch(Exception ex) {
        }
    }

    /**
     * Builds 24 hex digits, each from SecureRandom.nextInt(16), giving a 96-bit random id such as
     * "3fa0…" of fixed length 24.
     */
    private String generatePostingId() {
        SecureRandom random = new SecureRandom();
        String s = "";
        for (int i = 0; i < 24; i++) s += Integer.toHexString(random.nextInt(16));
        return s.toLowerCase();
    }

    /**
     * Adds the red warning card below relativeId and returns its id for chaining. It is created
     * GONE under the tag "noNudesWarning", and refreshConditionalViews makes it visible only for
     * dating posts.
     */
    private int buildNudityWarning(int relativeId) {
        //  --------------------------------------------------------
        // | No R-rated photos please. Posting nude or sexually     |
        // | explicit photos will get your account blocked.         |
        //  --------------------------------------------------------
        RelativeLayout warningContainer = new RelativeLayout(this);
        int i0 = AppUtils.newViewId();
        warningContainer.setId(i0);
        warningContainer.setTag("noNudesWarning");

        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (relativeId != -1) lparams.addRule(RelativeLayout.BELOW, relativeId);
        lparams.setMargins(AppUtils.dpToPx(20), AppUtils.dpToPx(30), AppUtils.dpToPx(20), AppUtils.dpToPx(0));
        warningContainer.setVisibility(View.GONE);
        formContainer.addView(warningContainer, lparams);

        CardView cardView = new CardView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        cardView.setCardBackgroundColor(Color.parseColor("#ffeeee"));
        cardView.setRadius(AppUtils.dpToPx(10));
        warningContainer.addView(cardView, layoutParams);

        LinearLayout warningRow = new LinearLayout(this);
        LinearLayout.LayoutParams lparams1 = new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(55));
        lparams1.setMargins(AppUtils.dpToPx(10), AppUtils.dpToPx(10), AppUtils.dpToPx(10), AppUtils.dpToPx(10));
        warningRow.setOrientation(LinearLayout.HORIZONTAL);
        cardView.addView(warningRow, lparams1);

        TextView warningIcon = new TextView(this);
        LinearLayout.LayoutParams lparams3 = new LinearLayout.LayoutParams(-1, -1, 4);
        // A glyph from the icon font set on the next lines, drawn large beside the warning text.
        warningIcon.setText("\uf12a");
        warningIcon.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        warningIcon.setTypeface(AppUtils.materialIcons);
        warningIcon.setTextColor(Color.parseColor("#880000"));
        warningIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 44f);
        warningIcon.setGravity(Gravity.CENTER);
        warningRow.addView(warningIcon, lparams3);

        TextView warningText = new TextView(this);
        LinearLayout.LayoutParams lparams4 = new LinearLayout.LayoutParams(-1, -1, 1);
        warningText.setText("No R-rated photos please. Posting nude or sexually explicit photos will get your account blocked.");
        warningText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        warningText.setTextColor(Color.parseColor("#880000"));
        warningText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        warningText.setGravity(Gravity.CENTER);
        warningRow.addView(warningText, lparams4);

        return i0;
    }


    /**
     * Turns AppUtils.editPostingData into formData and restores the global category and
     * subcategory of the ad being edited. The "extra" entry is a list "key=value, key=value" keyed
     * by server names; each is renamed to its lower-cased field label, so "xtra_make=Ford" becomes
     * "make" -> "Ford". Pairs whose value contains "=" split into more than two parts and are
     * dropped, as are unknown keys and empty values.
     */
    private void loadEditData() {
        formData = AppUtils.parseKeyValues(AppUtils.editPostingData);
        // The pattern turns one or more backslashes before a slash into a plain slash, so "a\\/b"
        // becomes "a/b" in title and text.
        if(formData.containsKey("title"))
            formData.put("title", ((String)formData.get("title")).replaceAll("[\\\\]+/","/"));
        if(formData.containsKey("text"))
            formData.put("text", ((String)formData.get("text")).replaceAll("[\\\\]+/","/"));
        if(formData.containsKey("categ"))
            AppUtils.category = (String)formData.get("categ");

        if(formData.containsKey("subcat"))
            AppUtils.subcategory = (String)formData.get("subcat");

        if(formData.containsKey("extra") && !"".equals(formData.get("extra"))) {
            String[] kvList = ((String)formData.get("extra")).split(", ");
            formData.remove("extra");
            for (String kv : kvList) {
                String[] parts = kv.split("=");
                if (parts.length == 2) {
                    String k = getFieldLabel(parts[0]).toLowerCase();
                    String v = AppUtils.decodeValue(parts[1]);
                    if (!"".equals(k) && !"".equals(v)) {
                        formData.put(k, v);
                    }
                }
            }
        }
        // Cleared so that the next opening of this screen starts a new ad instead of editing this
        // one again.
        AppUtils.editPostingData = "";
    }


    /**
     * Handles a tap on slot "r:c". Devices without a camera go straight to the gallery picker
     * before the key is parsed. Otherwise a well-formed key becomes the preferred slot and the
     * camera/gallery overlay of that block grows from a sliver to full size in 250ms while its
     * plus icon is hidden.
     */
    private void onPhotoSlotTapped(String r_c) {
        // Closes any overlay opened on another slot, so at most one source chooser is visible.
        resetPhotoOverlays();

        AppUtils.hideKeyboard(this);

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            openGalleryPicker();
            return;
        }
        String[] arr = r_c.split(":");
        if (arr.length != 2) return;
        int r = AppUtils.parseInt(arr[0], -1, -1, Integer.MAX_VALUE);
        int c = AppUtils.parseInt(arr[1], -1, -1, Integer.MAX_VALUE);
        // parseInt with a fallback of -1 rejects keys whose parts are not numbers, e.g. "a:1",
        // leaving the state untouched.
        if (r==-1 || c==-1) return;
        photoRow = r;
        photoColumn = c;

        String blockTag = "photoBlock:" + r + ":" + c;
        RelativeLayout b = formContainer.findViewWithTag(blockTag);
        ImageView plusSign = b.findViewWithTag(blockTag + ":l");
        plusSign.setVisibility(View.INVISIBLE);
        RelativeLayout overlay = b.findViewById(R.id.photoSourceOverlay);
        overlay.setAlpha(0.0f);
        overlay.setVisibility(View.VISIBLE);
        overlay.setScaleX(0.001f);
        overlay.animate()
                .scaleX(1.0f)
                .alpha(1.0f)
                .setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) { super.onAnimationEnd(animation); }
                });
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.applyTheme(this);
    }

    /**
     * Red when active, grey otherwise; checkPhotoRequirement calls it with true only after a post
     * attempt that lacks a required photo.
     */
    private void setPhotosLabelHighlight(boolean active) {
        RelativeLayout photosSection = (RelativeLayout) formContainer.findViewWithTag("Photos");
        TextView photoLabel = photosSection.findViewWithTag("Photos" + ":l");
        photoLabel.setTextColor(Color.parseColor(active ? "#aa0000" : "#888888"));
    }


    /**
     * Adds the Photos section below relativeId and returns its id. It holds a header, an
     * explanation block and a featured highlight that stay hidden until more than two slots show,
     * and a grid of photoRows x photoColumns blocks. Each block has a card with a plus icon and
     * camera/gallery buttons, topped by a photo overlay; tapping the overlay asks for removal, a
     * long press starts a drag, and drag events run onPhotoDrag.
     */
    private int buildPhotosSection(int relativeId) {
        int margin = AppUtils.dpToPx(20);
        photoSize = (screenWidth - 3 * 2) / 2 - margin;

        RelativeLayout photosSection = new RelativeLayout(this);
        photosSection.setTag("Photos");
        int i0 = AppUtils.newViewId();
        photosSection.setId(i0);
        photosSection.setPadding(0, AppUtils.dpToPx(30), 0, 0);
        RelativeLayout.LayoutParams li = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (relativeId != -1) li.addRule(RelativeLayout.BELOW, relativeId);
        formContainer.addView(photosSection, li);

        TextView photosHeader = new TextView(this);
        photosHeader.setText("Photos:");
        photosHeader.setTag("Photos" + ":l");
        photosHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        photosHeader.setTextColor(Color.parseColor("#888888"));
        photosHeader.setId(AppUtils.newViewId());
        photosHeader.setGravity(Gravity.RIGHT);
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(labelWidth, -2);
        headerParams.setMargins(AppUtils.dpToPx(20), 0, 0, AppUtils.dpToPx(4));
        photosSection.addView(photosHeader, headerParams);

        // Uses the fixed photosLabelId rather than a generated id so setPhotoRowsVisible can find
        // it later.
        RelativeLayout explanLayout = new RelativeLayout(this);
        explanLayout.setId(photosLabelId);
        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lparams.addRule(RelativeLayout.BELOW, photosHeader.getId());
        lparams.setMargins(0, 0, 0, AppUtils.dpToPx(6));
        explanLayout.setVisibility(View.GONE);
        photosSection.addView(explanLayout, lparams);

        TextView featuredLabel = new TextView(this);
        featuredLabel.setText("featured photo");
        featuredLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
        featuredLabel.setTextColor(Color.parseColor(accentColor));
        featuredLabel.setId(AppUtils.newViewId());
        RelativeLayout.LayoutParams featuredParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        featuredParams.setMargins(0, 0, 0, 0);
        featuredParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        explanLayout.addView(featuredLabel, featuredParams);

        TextView dragHint = new TextView(this);
        dragHint.setText("drag-and-drop to rearrange photos");
        dragHint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
        dragHint.setTextColor(Color.parseColor("#bbbbbb"));
        dragHint.setId(AppUtils.newViewId());
        RelativeLayout.LayoutParams hintParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        hintParams.setMargins(0, 0, 0, AppUtils.dpToPx(4));
        hintParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        hintParams.addRule(RelativeLayout.BELOW, featuredLabel.getId());
        explanLayout.addView(dragHint, hintParams);

        // The arrow bitmap is a quarter of the screen wide and starts a quarter of the width in,
        // so its lower end points down toward the first slot.
        int arrowWidth = AppUtils.screenWidth / 4;
        int arrowHeight = AppUtils.dpToPx(40);
        int arrowLeftMargin = AppUtils.screenWidth / 4;
        ImageView curvedArrow = new ImageView(this);
        curvedArrow.setId(AppUtils.newViewId());
        Bitmap arrowBitmap = Bitmap.createBitmap(arrowWidth, arrowHeight, Bitmap.Config.ARGB_8888);
        drawArrowIcon(new Canvas(arrowBitmap));
        curvedArrow.setImageBitmap(arrowBitmap);
        RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(arrowWidth, arrowHeight);
        arrowParams.setMargins(arrowLeftMargin, 0, 0, 0);
        arrowParams.addRule(RelativeLayout.BELOW, dragHint.getId());
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        explanLayout.addView(curvedArrow, arrowParams);

        // overlayContainer puts an accent-coloured square behind slot 0:0 to mark the featured
        // photo.
        int overlayPadding = AppUtils.dpToPx(4);
        RelativeLayout overlayContainer = new RelativeLayout(this);
        overlayContainer.setId(photoDropTargetId);
        overlayContainer.setBackgroundColor(Color.TRANSPARENT);
        // Width covers both columns plus padding on each side and the 6px gap; with photoSize 477
        // and padding 12 that is 477 * 2 + 24 + 6 = 984.
        RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(
                photoSize * 2 + overlayPadding * 2 + 3 * 2, photoSize + overlayPadding);
        overlayParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        overlayParams.addRule(RelativeLayout.BELOW, explanLayout.getId());
        // The negative top margin lifts the highlight by the padding, so the square of photoSize +
        // padding shows as a border around the top-left slot.
        overlayParams.setMargins(0, -overlayPadding, 0, 0);
        overlayContainer.setVisibility(View.GONE);
        photosSection.addView(overlayContainer, overlayParams);

        RelativeLayout overlayPlaceholder = new RelativeLayout(this);
        overlayPlaceholder.setBackgroundColor(Color.parseColor(accentColor));
        RelativeLayout.LayoutParams placeholderParams = new RelativeLayout.LayoutParams(
                photoSize + overlayPadding, photoSize + overlayPadding);
        placeholderParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        placeholderParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        overlayContainer.addView(overlayPlaceholder, placeholderParams);

        RelativeLayout photoGrid = new RelativeLayout(this);
        RelativeLayout.LayoutParams gridParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        gridParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        gridParams.addRule(RelativeLayout.BELOW, explanLayout.getId());
        photosSection.addView(photoGrid, gridParams);

        // 6px gap between the two columns and below the first row.
        int gridPadding = 6;
        int previousRowId = -1;
        int previousPhotoId = -1;

        for (int row = 0; row < photoRows; row++) {
            RelativeLayout rowContainer = new RelativeLayout(this);
            int rowId = AppUtils.newViewId();
            rowContainer.setId(rowId);
            RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rowParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // Row 0 sits at the top of the grid; each later row is placed BELOW the previous row's
            // id.
            if (row > 0) rowParams.addRule(RelativeLayout.BELOW, previousRowId);
            rowParams.setMargins(0, 0, 0, row == 0 ? gridPadding : 0);
            photoGrid.addView(rowContainer, rowParams);

            for (int column = 0; column < photoColumns; column++) {
                // Column 0 gets a 6px right margin (setMargins puts the value on the right), which
                // forms the gap before column 1.
                int marginLeft = column == 0 ? gridPadding : 0;
                String positionKey = row + ":" + column;
                String tag = "photoBlock:" + positionKey;

                RelativeLayout photoBlock = new RelativeLayout(this);
                int photoId = AppUtils.newViewId();
                photoBlock.setId(photoId);
                photoBlock.setTag(tag);
                RelativeLayout.LayoutParams photoParams = new RelativeLayout.LayoutParams(photoSize, photoSize);
                photoParams.setMargins(0, 0, marginLeft, 0);
                if (column > 0) photoParams.addRule(RelativeLayout.RIGHT_OF, previousPhotoId);
                // Row 0 blocks align to the bottom of their row so the 6px bottom margin lands
                // between rows 0 and 1.
                if (row == 0) photoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                else photoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                rowContainer.addView(photoBlock, photoParams);

                // positionKey is a fresh string per iteration, so each listener keeps the key of
                // its own slot.
                photoBlock.setOnClickListener(view -> onPhotoSlotClick(positionKey, view));

                // The card is 80% of the slot wide and half that tall: a slot of 477 gives a 381 x
                // 190 card.
                int cardInset = (int)(photoSize * 0.8);
                CardView cardView = new CardView(this);
                RelativeLayout.LayoutParams cardParams = new RelativeLayout.LayoutParams(cardInset, cardInset / 2);
                cardParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                cardView.setCardBackgroundColor(Color.parseColor("#f5f5f5"));
                cardView.setRadius(AppUtils.dpToPx(10));
                cardView.setCardElevation(0f);
                photoBlock.addView(cardView, cardParams);

                RelativeLayout cardContent = new RelativeLayout(this);
                cardView.addView(cardContent, new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                ImageView plusIcon = new ImageView(this);
                plusIcon.setId(AppUtils.newViewId());
                plusIcon.setTag(tag + ":l");
                plusIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.addPhotoIcon, null));
                plusIcon.setColorFilter(ContextCompat.getColor(this, R.color.iconTint), PorterDuff.Mode.MULTIPLY);
                RelativeLayout.LayoutParams plusParams = new RelativeLayout.LayoutParams(
                        AppUtils.dpToPx(24), AppUtils.dpToPx(24));
                plusParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                plusIcon.setLayoutParams(plusParams);
                cardContent.addView(plusIcon);

                LayoutInflater inflater = LayoutInflater.from(this);
                // The camera/gallery buttons come from a layout and stay hidden until
                // onPhotoSlotTapped reveals them.
                RelativeLayout actionOverlay = (RelativeLayout) inflater.inflate(R.layout.photoSourceButtons, null, false);
                cardContent.addView(actionOverlay);

                RelativeLayout cameraButton = (RelativeLayout) actionOverlay.findViewById(R.id.cameraButton);
                cameraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCamera();
                    }
                });

                RelativeLayout galleryButton = (RelativeLayout) actionOverlay.findViewById(R.id.galleryButton);
                galleryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openGalleryPicker();
                    }
                });

                // Inflated per slot; its tag "photoBlock:r:c:p" is what drag, swap and delete code
                // parse back into a slot key.
                RelativeLayout selectedOverlay = (RelativeLayout) inflater.inflate(R.layout.photoOverlay, null, false);
                selectedOverlay.setTag(tag + ":p");
                RelativeLayout removeButton = (RelativeLayout) selectedOverlay.findViewById(R.id.removePhotoButton);
                removeButton.setTag(tag + ":x");
                photoBlock.addView(selectedOverlay);

                selectedOverlay.setOnClickListener(view -> onPhotoDeleteRequest(view));
                // A long press starts the drag that reorders photos; onPhotoDrag on every overlay
                // performs the live swaps.
                selectedOverlay.setOnLongClickListener(view -> startPhotoDrag(positionKey, view));
                selectedOverlay.setOnDragListener((view, event) -> onPhotoDrag(view, event));

                previousPhotoId = photoId;
            }
            previousRowId = rowId;
        }
        return i0;
    }

    /**
     * Places a decoded photo on the UI thread. The target is the tapped slot when empty, else the
     * first empty slot in row-major order; if all ten are filled nothing changes. The bitmap is
     * cut to a centred photoSize square, a mutable copy is shown, and photoSlots records the file
     * path, or drops the key when there is no image.
     */
    private void addPhotoToGrid(Bitmap bitmap, String photoPath) {
        int targetRow = -1;
        int targetColumn = -1;
        if(!hasPhotoAt(photoRow, photoColumn)) {
            targetRow = photoRow;
            targetColumn = photoColumn;
        } else {
            for(int r = 0; r < photoRows; r++) {
                for(int c = 0; c < photoColumns; c++) {
                    // The target check keeps the first empty slot found; later empty slots do not
                    // overwrite it.
                    if((targetRow == -1 || targetColumn==-1) && !hasPhotoAt(r,c)) {
                        targetRow = r;
                        targetColumn = c;
                    }
                }
            }
        }

        if(targetRow != -1 && targetColumn != -1) {
            String positionKey = targetRow + ":" + targetColumn;
            String blockTag = "photoBlock:" + positionKey;
            RelativeLayout b = (RelativeLayout) formContainer.findViewWithTag(blockTag);
            RelativeLayout y = b.findViewWithTag(blockTag + ":p");
            Bitmap thumbnail;
            // OPTIONS_RECYCLE_INPUT lets the thumbnail call free the source; the explicit recycle
            // after it covers the case where a different bitmap came back.
            if (bitmap != null) thumbnail = ThumbnailUtils.extractThumbnail(bitmap, photoSize, photoSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            else thumbnail = null;
            if (thumbnail != bitmap && bitmap != null) {
                bitmap.recycle();
            }
            if (thumbnail != null) {
                ((ImageView) y.findViewById(R.id.photoImage)).setImageBitmap(thumbnail.copy(Bitmap.Config.ARGB_8888, true));
                y.setVisibility(View.VISIBLE);
                photoSlots.put(positionKey, photoPath);
            } else {
                photoSlots.remove(positionKey);
            }
            // Refreshing shows one more empty slot after the new photo, and rechecking clears a
            // red Photos label once a required photo is present.
            refreshPhotoGrid();
            checkPhotoRequirement();
        }
    }

    /**
     * Runs on the picker's worker thread. A path not containing AppUtils.recycledImagePrefix is
     * first copied to a new image path and given the orientation read from the copy. The file is
     * decoded with ImageDecoder on API 28 and later, falling back to BitmapFactory, and the
     * result, possibly null, goes to the UI thread through onImageLoaded.
     */
    private void loadPhotoAsync(String imagePath) {
        if(!imagePath.contains(AppUtils.recycledImagePrefix)) {
            String photoPath = AppUtils.newImagePath(this);
            AppUtils.copyFile(imagePath, photoPath);
            AppUtils.setImageOrientation(photoPath, AppUtils.readImageOrientation(this, photoPath));
            imagePath = photoPath;
        }

        Bitmap bitmap = null;
        // A decode failure on the newer path leaves bitmap null, so the BitmapFactory attempt
        // below still runs.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.Source source = ImageDecoder.createSource(new File(imagePath));
            try {
                bitmap = ImageDecoder.decodeBitmap(source);
            } catch(Exception ex) {
            }
        }
        if(bitmap == null) {
            try {
                bitmap = BitmapFactory.decodeFile(imagePath);
            } catch(Exception ex) {
            }
        }

        // Copies into final locals because the lambda passed to runOnUiThread may only capture
        // effectively final values.
        Bitmap final_bitmap = bitmap;
        String final_imagePath = imagePath;
        runOnUiThread(() -> onImageLoaded(final_bitmap, final_imagePath));
    }


    /**
     * Posts showUploadRow to the UI thread: j > 0 labels the row with that number, j == 0 with
     * "publishing".
     */
    private void showUploadProgress(int i, int j) {
        runOnUiThread(() -> showUploadRow(i, j));
    }

    /**
     * Started once from onCreate; doInBackground sweeps the photo folder and the result is
     * ignored.
     */
    private class PhotoCleanupTask extends BackgroundTask {

        @Override public void onPreExecute() { }
        @Override public void onPostExecute(Object result) { onCleanupDone((String) result); }

        @Override
        public Object doInBackground(Object[] dArr) {
            return cleanupStaleFiles((Void[]) dArr);
        }

        public String cleanupStaleFiles(Void... dArr) {
            //  Deletes leftover temporary images, and recycled images
            //  older than 48 hours.
            //
            File photoFolder = AppUtils.photoFolder(PostAnAd_cPro.this);
            // Falls back to the app's private files directory when AppUtils supplies no photo
            // folder.
            if(photoFolder == null) photoFolder = getFilesDir();
            File[] fileArr = photoFolder.listFiles();
            if(fileArr == null) return "";
            for (File file : fileArr) {
                if (!file.exists()) continue;
                String fileName = file.getName();
                // Files with these three prefixes are removed whatever their age, together with
                // their MediaStore rows.
                if( fileName.startsWith("tmp_camera") ||
                    fileName.startsWith("tmp_download") ||
                    fileName.startsWith("post_image")) {
                    file.delete();
                    deleteFromMediaStore(file);
                } else {
                    if(fileName.startsWith(AppUtils.recycledImagePrefix)) {
                        //  name.<seconds>.<extension>
                        String[] arr = fileName.split("\\.");
                        if(arr.length > 2) {
                            long timestamp = AppUtils.parseLong(arr[1], 0L, 0L, Long.MAX_VALUE);
                            long elapsed = (System.currentTimeMillis() / 1000) - timestamp;
                            // 48 * 3600 = 172800 seconds; a file whose elapsed time exceeds this
                            // is deleted.
                            if(elapsed > 48*3600) {	// older than 48 hours, erase
                                file.delete();
                                deleteFromMediaStore(file);
                            }
                        }
                    }
                }
            }
            return "";
        }

        public void onCleanupDone(String response) {

        }
    }


    /**
     * Fills the grid with the photos of the ad being edited; startDownloadingExistingPhotos passes
     * photo_info in the form "count:host".
     */
    private class ExistingPhotosTask extends BackgroundTask {

        @Override public void onPreExecute() { }
        @Override public void onPostExecute(Object result) { onDownloadDone((String) result); }

        @Override
        public Object doInBackground(Object[] dArr) {
            return downloadInBackground((String[]) dArr);
        }

        /**
         * Runs on the UI thread; it shows the downloaded bitmap, or the grey placeholder when the
         * download failed, and marks the slot "existing_image_<n>" so the submit step keeps that
         * server photo in place.
         */
        private void showExistingPhoto(String tag, Bitmap bm, Bitmap placeholder,
                                            String positionKey, int pagenum) {
            RelativeLayout b = (RelativeLayout) formContainer.findViewWithTag(tag);
            RelativeLayout y = b.findViewWithTag(tag + ":p");
            ((ImageView) y.findViewById(R.id.photoImage)).setImageBitmap(
                    (bm != null) ? bm.copy(Bitmap.Config.ARGB_8888, true) : placeholder.copy(Bitmap.Config.ARGB_8888, true));
            y.setVisibility(View.VISIBLE);

            b.getLayoutParams().height = photoSize;
            photoSlots.put(positionKey, "existing_image_" + pagenum);
        }

        public String downloadInBackground(String... dArr) {
            //  Called if an ad is opened for editing and the ad has photos.
            //  Downloads the photos and shows them in the photo blocks.
            //
            String[] arr = dArr[0].split(":");
            if (arr.length == 2) {
                // Written on the background thread; later the submit numbers new uploads after
                // this count.
                existingPhotoCount = AppUtils.parseInt(arr[0], 0, 0, Integer.MAX_VALUE);
                String photoHost = arr[1];
                int seconds;
                if (existingPhotoCount > 0) {
                    // Server photo n goes to slot n - 1 in row-major order: photo 3 gives index 2,
                    // row 1, column 0, key "1:0".
                    for (int pagenum = 1; pagenum <= existingPhotoCount; pagenum++) {
                        seconds = (int) (System.currentTimeMillis() / 1000);
                        // The t parameter changes with each second, so the URL differs from any
                        // earlier request for the same photo.
                        String url = "https://" + serverHost + "/ph/" + postingId + "/" + pagenum + "m?t=" + seconds;
                        // The download is limited to photoSize on each side, the same as a slot.
                        Bitmap bm = AppUtils.downloadBitmap(url, photoSize, photoSize);
                        Bitmap placeholder = null;
                        if (bm == null) {
                            placeholder = Bitmap.createBitmap(photoSize, photoSize, Bitmap.Config.ARGB_8888);
                            Canvas m = new Canvas(placeholder);
                            m.drawColor(Color.parseColor("#bbbbbb"));
                        }
                        Bitmap final_bm = bm;
                        Bitmap final_placeholder = placeholder;
                        int i = pagenum - 1;
                        int row = i / photoColumns;
                        int column = i % photoColumns;
                        // Photos past the fifth row (more than ten) are not shown and get no slot.
                        if (row < photoRows) {
                            String positionKey = row + ":" + column;
                            String tag = "photoBlock:" + positionKey;
                            int final_pagenum = pagenum;
                            runOnUiThread(() -> showExistingPhoto(tag, final_bm, final_placeholder, positionKey, final_pagenum));
                        }
                    }
                }
            }
            return "";
        }

        /**
         * Hides the panel shown by startDownloadingExistingPhotos and widens the visible slots to
         * cover the loaded photos.
         */
        public void onDownloadDone(String response) {
            findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            refreshPhotoGrid();
        }
    }

    /**
     * Retry path: onSubmitDone starts it after the first "Server is not responding" failure.
     */
    private class SessionPrepareTask extends BackgroundTask {

        @Override public void onPreExecute() {
        }
        @Override public void onPostExecute(Object result) { onSessionRefreshed((String) result); }

        @Override
        public Object doInBackground(Object[] dArr) {
            return refreshSessionInBackground((Void[]) dArr);
        }

        public String refreshSessionInBackground(Void... dArr) {
            //  Renews the cPro session before the posting is sent again.
            //
            AppUtils.refreshSession(PostAnAd_cPro.this, true, false);
            // refreshSession runs first, then signIn with the username and password stored in the
            // session, and AppUtils.session is read afterwards for the new id.
            SessionInfo session = AppUtils.session;
            AppUtils.signIn(PostAnAd_cPro.this, session.username, session.password);
            return "";
        }

        public void onSessionRefreshed(String response) {
            // The resent map is the one kept in pendingParams, so the field values are not re-read
            // from the form.
            pendingParams.put("s", AppUtils.session.sessionId);
            new PostingSubmitTask().execute(new HashMap[]{pendingParams});
        }

    }


    private class PostingSubmitTask extends BackgroundTask {

        /**
         * Swaps the Post button for its spinner and shows the upload overlay before any network
         * call starts.
         */
        @Override public void onPreExecute() {
            setPostButtonBusy(true);
            progressText.setText("transmitting data / photos...");
            loadingOverlay.setVisibility(View.VISIBLE);
        }

        @Override public void onPostExecute(Object result) { onSubmitDone((String) result); }

        @Override
        public Object doInBackground(Object[] dArr) {
            return submitInBackground((HashMap[]) dArr);
        }

        public String submitInBackground(HashMap... dArr) {
            //  This is the main method for transmitting an ad to the cPro server,
            //  or updating it if the ad is being edited.  The attached photos
            //  (photoSlots) are uploaded first, then the photo order, and then
            //  the rest of the ad data.
            //
            HashMap dict = dArr[0];
            // For a new ad the server checks title, text and category first; a non-empty message
            // ends the submit with "error:" + message before any photo is uploaded.
            String msg = validateOnServer(dict);
            if(msg.length() > 0) return "error:" + msg;

            // Maps each photo's number on the server to its final 1-based grid position. Example:
            // editing with two server photos, grid 0:0 = existing_image_2, 0:1 = a new file, 1:0 =
            // existing_image_1. The new file is uploaded as img3 and the map becomes {2:1, 3:2,
            // 1:3}, n_photos 3.
            HashMap photoIndexData = new HashMap();
            int index = existingPhotoCount + 1;
            int imgLoopCount = 0;
            for(int r = 0; r < photoRows; r++) {
                for(int c = 0; c < photoColumns; c++) {
                    String positionKey = r + ":" + c;
                    // Grid position in row-major order, 1-based: slot "2:1" is 2 * 2 + 1 + 1 = 6.
                    int finalIndex = r * photoColumns + c + 1;
                    if(photoSlots.containsKey(positionKey)) {
                        String value = (String) photoSlots.get(positionKey);
                        if(!value.startsWith("existing_image")) {
                            imgLoopCount++;
                            uploadPhoto(value, index, imgLoopCount);
                            photoIndexData.put(index, finalIndex);
                            index++;
                        } else {
                            // An existing entry whose number does not parse is recorded under -1.
                            int finalIndex1 = -1;
                            try {
                                finalIndex1 = Integer.parseInt(
                                        value.replace("existing_image_", ""));
                            } catch(Exception ex) {
                            }
                            photoIndexData.put(finalIndex1, finalIndex);
                        }
                    }
                }
            }

            String photoOrderString = "";
            // HashMap iteration order decides the order of the "from:to" pairs; the pairs carry
            // both numbers, so the string does not rely on that order.
            for (Object value0 : photoIndexData.keySet()) {
                int afterIndex = (int)value0;
                int beforeIndex = (int)photoIndexData.get(value0);
                photoOrderString += afterIndex + ":" + beforeIndex + ",";
            }
            if(photoOrderString.endsWith(",")) {
                photoOrderString = photoOrderString.substring(0, photoOrderString.length() - 1);
            }
            int n_photos = photoIndexData.keySet().size();

            // Adds the "publishing" row of the progress panel; it is marked done at the end of
            // this method.
            showUploadProgress(nextUploadIndex, 0);

            //  Upload license photo if one is attached...
            if (AppUtils.requiresLicense(AppUtils.subcategory)) {
                // The license image is sent after the ad photos and its response is not checked.
                if (!"".equals(licensePhotoPath)) {
                    uploadLicensePhoto(licensePhotoPath);
                }
            }

            String authString = AppUtils.session.userId;
            String urlString = "https://" + serverHost + "/i/pd2.x";
            HashMap params = new HashMap();
            params.put("photo_map", photoOrderString);
            params.put("n_photos", n_photos + "");
            params.put("posting_id", postingId);
            params.put("user_id", authString);
            params.put("user_has_photo", AppUtils.session.hasPhoto + "");

            // The photo-order call must answer with a text starting "result:ok"; otherwise result
            // holds an error and the encrypted ad is not sent.
            String response = HttpClient.request("POST", urlString, params);
            String result;
            if (!response.startsWith("result:ok"))
                result = "error:Server is not responding. Please try again in a few minutes.";
            else
                result = "";

            // Stores "count:host", e.g. "3:hostname", so a later edit downloads the photos from,
            // and uploads to, the same host.
            dict.put("photo_info", "" + n_photos + ":" + serverHost);
            ArrayList<String> vals = new ArrayList<>();
            Set<String> keys = dict.keySet();
            for (String key : keys) {
                String value = (String) dict.get(key);
                vals.add(key + "=" + value);
            }
            if(!"".equals(location)) vals.add("loc=" + location);
            // About 0.01 degrees around zero counts as no position, so 0.0/0.0 from a missing fix
            // is not sent.
            if(Math.abs(latitude) > 0.01 || Math.abs(longitude) > 0.01) {
                vals.add("lat=" + latitude);
                vals.add("lon=" + longitude);
            }

            // Every "key=value" entry is joined with the separator "~=#:~" into one string before
            // encryption.
            String joinedParams = TextUtils.join("~=#:~", vals);

            //  Transmit the encrypted ad and retrieve the timestamp
            //  (primary key) of the ad.
            if(!result.startsWith("error:")) {
                // The key string from AppUtils.decodeSecret is cut to its first 16 characters,
                // which as UTF-8 single-byte text makes a 128-bit AES key.
                String keyString = AppUtils.decodeSecret(AppUtils.keyPart(1), false);
                keyString = keyString.substring(0, 16);
                // Preset to an error so that any exception in the encryption or the request leaves
                // a failure response.
                response = "error:Server is not responding. Please try again in about 10 minutes.";
                try {
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    // The initialisation vector comes from another decoded part; CBC requires it
                    // to be 16 bytes long.
                    byte[] initVector = AppUtils.decodeSecret(AppUtils.ivPart(AppUtils.Shade.BLUE), false).getBytes("UTF8");
                    IvParameterSpec encryptionIV = new IvParameterSpec(initVector);
                    SecretKeySpec key = new SecretKeySpec(keyString.getBytes("UTF8"), "AES");
                    cipher.init(Cipher.ENCRYPT_MODE, key, encryptionIV);
                    byte[] encrBytes = cipher.doFinal(joinedParams.getBytes("UTF8"));
                    // Base64.DEFAULT inserts line breaks, and the result is passed through
                    // AppUtils.escapeText before being posted as parameter "e".
                    String encryptedData = Base64.encodeToString(encrBytes, Base64.DEFAULT);
                    HashMap dict0 = new HashMap();
                    dict0.put("e", AppUtils.escapeText(encryptedData));
                    response = HttpClient.request("POST", "https://" + AppUtils.postingHost + "/t/np_ssl.x", dict0);
                } catch(Exception ex) {
                }
            }
            String timestampPrimaryKey = "";
            // A good answer is exactly "result:<key>"; "result:12345" yields the key "12345",
            // while text with another colon splits into three parts and is rejected.
            String[] arr = response.split(":");
            if(arr.length == 2 && arr[0].equals("result") && arr[1].length() > 0) {
                timestampPrimaryKey = arr[1];
            }
            if(timestampPrimaryKey.length() == 0)
                result = "error:Server is not responding. Please try again in about 10 minutes.";

            //  A server error message is passed on as it came.
            if(!(arr.length==2 && arr[0].equals("error") && arr[1].length() > 0)) {
                // Unless the server sent a single "error:<text>", the response is replaced by
                // result: "" after success, or the generic not-responding message. Example:
                // "error:Title too long" passes through unchanged.
                response = result;
            }

            // With a key from the server, the plain field map plus that timestamp is posted to the
            // API host; an "error:" answer there replaces an empty response.
            if(timestampPrimaryKey.length() > 0) {
                dict.put("timestamp", timestampPrimaryKey);
                urlString = "https://" + AppUtils.apiHost + "/a/nup.x";
                String response2 = HttpClient.request("POST", urlString, dict);
                if (response2.startsWith("error:")) response = response2;
            }

            // Marks the "publishing" row done and advances the row counter past it.
            updatePhotoCounter(nextUploadIndex++);
            return response;
        }

        /**
         * Runs on the UI thread with the submit result: an empty string means success,
         * "error:<text>" a failure whose text becomes the message.
         */
        public void onSubmitDone(String response) {
            String str;
            loadingOverlay.setVisibility(View.INVISIBLE);
            setPostButtonBusy(false);

            if(response.startsWith("error:")) {
                str = response.replace("error:", "");
            } else {
                // Success also broadcasts recordEvent with eventType 8 for an edit or 7 for a new
                // ad; only new ads send recordCoinAction "pst".
                str = !isEditing ? "Thank you for posting to cPro." : "Your posting has been updated.";
                LocalBroadcastManager.getInstance(PostAnAd_cPro.this)
                        .sendBroadcast(new Intent("recordEvent")
                                .putExtra("eventType",
                                        isEditing ? "8" : "7"));

                if(!isEditing)
                    LocalBroadcastManager.getInstance(
                    PostAnAd_cPro.this).sendBroadcast(
                            new Intent("recordCoinAction")
                            .putExtra("actionCode", "pst"));
            }

            // The match is on the message text, so only the not-responding messages built in this
            // class, or server text containing the same words, start the retry.
            if(response.startsWith("error:") && response.contains("Server is not responding")) {
                //  On the first such failure the session is renewed and
                //  the posting is sent again.
                if(retryCount == 0) {
                    retryCount++;
                    // Alert 3 on the second failure leads, when dismissed, to the My Postings
                    // screen.
                    new SessionPrepareTask().execute(new Void[0]);
                } else {
                    showAlertDialog(3, "", str, true, false);
                }
            } else {
                // Other errors and successes show alert 2, whose dismissal returns to the main
                // screen, unless the top save button set returnToMainOnError.
                if(response.startsWith("error:") && returnToMainOnError)
                    returnToMainScreen();
                else
                    showAlertDialog(2, "", str, true, false);
            }
        }
    }


    /**
     * Fades the license overlay out over 250ms, then hides it, restores its alpha for the next
     * photo, clears the image and widens the block back to full width. The path is cleared at
     * once, so a submit during the fade already sees no license.
     */
    private void clearLicensePhoto() {
        RelativeLayout q = (RelativeLayout) formContainer.findViewWithTag("licensePhotoBlock");
        if(q != null) {
            RelativeLayout y = (RelativeLayout) q.findViewWithTag(
                    "licensePhotoBlock" + ":p");
            ImageView imgView = (ImageView) y.findViewById(R.id.photoImage);
            y.animate()
                    .alpha(0.0f)
                    .setDuration(250)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            y.setVisibility(View.INVISIBLE);
                            y.setAlpha(1.0f);
                            imgView.setImageBitmap(null);
                            q.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                            q.getLayoutParams().height = photoSize;
                        }
                    });
            licensePhotoPath = "";
        }
    }


    /**
     * Builds the whole form top to bottom. Each builder takes the id to place its view BELOW (-1
     * means the top) and returns its own id, and that id feeds the next call. The order is header,
     * intro banner or spacer, field rows, category banner, warning card, photos, license section
     * and buttons.
     */
    private void buildForm() {
        int i = -1;                           //   below any
        i = buildHeader(i);                   //  subcategory header
        if("usd".equals(AppUtils.subcategory)) {
            // Crowdfunding (usd) opens with a banner question instead of the 30dp spacer.
            i = buildInfoBanner("What happened?", i);
        } else {
            i = buildSpacer(i, AppUtils.dpToPx(30));
        }

        for(String key: visibleFieldKeys) {
            // The banner about funding methods goes right before the first payment-handle field,
            // ven, which fieldOrder places ahead of pal and cap.
            if("ven".equals(key)) {
                i = buildInfoBanner("How would you prefer to receive funding?\n" +
                        "(Choose as many methods as you have access to.)", i);
            }

            i = buildFieldRow(key, i);        //  Cell for each field, label and value
        }

        switch(AppUtils.subcategory) {
            case "cta": {
                String msg = "High-quality photos of your car will help it sell quickly.\n" +
                        "(Select the best photo to be featured.)";
                i = buildInfoBanner(msg, i);
            } break;

            case "zip": {
                String msg = "A photo of the item will be greatly appreciated.";
                i = buildInfoBanner(msg, i);
            } break;

            case "waa": {
                String msg = "No photos are required.\n" +
                             "(Feel free to include a photo if it supports your request, though.)";
                i = buildInfoBanner(msg, i);
            } break;

            case "usd": {
                String msg = "Can you upload a photo that describes what happened and why you need help?";
                i = buildInfoBanner(msg, i);
            } break;

            default:
                // matches() needs the whole code to match, so "usd" is excluded but a longer code
                // containing it is not.
                if("sss".equals(AppUtils.category) && !AppUtils.subcategory.matches("(usd|cmx|waa|bar|gms|tia|bfa)")) {
                    String msg = "A few high-quality photos will help your item sell quickly.\n" +
                            "(Select the best photo to be featured.)";
                    i = buildInfoBanner(msg, i);
                }
        }

        int photosRelativeId = buildNudityWarning(i);  //  No R-rated photos please...
        i = photosRelativeId;
        i = buildPhotosSection(i);
        // Called right after the grid exists, so only the slots up to one past the last photo are
        // shown.
        refreshPhotoGrid();

        int licenseRelativeId = buildLicenseSection(i);  //  upload license, if required
        i = licenseRelativeId;
        buildPostButtons(i);  //  [Post] [Clear]

        formContainer.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.VISIBLE);

        //  If editing an existing ad, then start downloading the attached photos.
        if(isEditing && formData.containsKey("photo_info")) {
            String s = (String) formData.get("photo_info");
            // "0:host" means the ad has no photos, so nothing is downloaded.
            if(!s.startsWith("0:")) startDownloadingExistingPhotos(s);
        }
    }

    /**
     * Empties the slot in selectedSlotKey, then closes the gap. For each index r from 0 to 8, a
     * filled slot r + 1 after an empty slot r moves down one, and the gap moves forward with it.
     * Example: slots 0, 1 and 2 filled, remove 1: at r = 1 the photo in 2 moves to 1, leaving 0
     * and 1 filled.
     */
    private void removeSelectedPhoto() {
        String blockTag = "photoBlock:" + selectedSlotKey;
        RelativeLayout b = formContainer.findViewWithTag(blockTag);
        // A key that names no block leaves everything untouched.
        if(b==null) return;
        RelativeLayout y = b.findViewWithTag(blockTag + ":p");
        ImageView img = y.findViewById(R.id.photoImage);
        img.setImageDrawable(null);
        photoSlots.remove(selectedSlotKey);
        y.setVisibility(View.INVISIBLE);
        for(int r = 0; r < photoSlotCount - 1; r++) {
            String positionKey0 = photoKeyAt(r);
            String positionKey1 = photoKeyAt(r + 1);
            if(photoSlots.containsKey(positionKey1) && !photoSlots.containsKey(positionKey0)) {
                String blockTag0 = "photoBlock:" + positionKey0;
                String blockTag1 = "photoBlock:" + positionKey1;
                // The overlay tags are passed because swapPhotoSlots strips "photoBlock:" and ":p"
                // to get the keys and hides or shows those overlays.
                swapPhotoSlots(blockTag0 + ":p", blockTag1 + ":p");
            }
        }
        refreshPhotoGrid();
        checkPhotoRequirement();
    }

    /**
     * Dating is any category whose code contains "ppp", checked case-insensitively.
     */
    private boolean isDatingPost() {
        return AppUtils.category.toLowerCase().contains("ppp");
    }

    /**
     * Returns "" for "result:ok", the text after "block:" or "error:", any other non-empty reply
     * unchanged, or a fixed not-responding message for an empty reply.
     */
    private String validateOnServer(HashMap dict) {
        //  Server-side check of the title, text and category of a new ad.
        //  Skipped when an ad is being edited.
        //
        String warning = "";
        if(isEditing) return warning;

        HashMap params = new HashMap();
        params.put("title", (String)dict.get("title"));
        params.put("text",  (String)dict.get("text"));
        params.put("cat",   (String)dict.get("cat"));
        params.put("user_id", AppUtils.session.userId);
        String addressUrl = "https://" + AppUtils.apiHost + "/a/bkp.x";
        String response = HttpClient.request("POST", addressUrl, params);
        if(response.startsWith("result:ok")) {
            warning = "";
        } else {
            if(response.startsWith("block:"))
                warning = response.replace("block:", "");
            else if(response.startsWith("error:"))
                warning = response.replace("error:", "");
            else if(response.length() > 0)
                warning = response;
            else
                warning = "The cPro server is not responding. Please try again in 10-15 minutes.";
        }
        return warning;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or camera returns here with nothing to add.
        if (resultCode == Activity.RESULT_CANCELED) return;

        //  999: gallery photos, 888: license photo, 9036: camera photo
        if((requestCode == 999 || requestCode == 888) && resultCode == Activity.RESULT_OK) {
            // The loading panel stays up until onTransmitDone hides it once an image is placed or
            // rejected.
            setPhotoLoading(true);
            // Reading and decoding the images and writing the copies happen on a plain thread;
            // results return to the UI thread through runOnUiThread.
            new Thread(() -> handlePickedImagesAsync(requestCode, data)).start();
        }
        if(requestCode == 9036 && resultCode == Activity.RESULT_OK) {
            // The camera activity leaves its bitmap and file path in AppUtils statics; they are
            // cleared right after use so the next capture starts fresh.
            addPhotoToGrid(AppUtils.photoBitmap, AppUtils.photoPath);
            AppUtils.clearPickedPhoto();
            scrollToBottomDelayed();
        }
    }

    /**
     * Collects the key of every slot block, then removes them from last to first through
     * removeSelectedPhoto, so its gap-closing pass finds nothing left to move.
     */
    private void clearAllPhotos() {
        ArrayList list = new ArrayList();
        for(int r = 0; r < photoRows; r++) {
            for(int c = 0; c < photoColumns; c++) {
                String positionKey = r + ":" + c;
                String tag = "photoBlock:" + positionKey;
                RelativeLayout layout = formContainer.findViewWithTag(tag);
                if (layout != null) {
                    list.add(positionKey);
                }
            }
        }
        while (list.size() > 0) {
            int i = list.size() - 1;
            String positionKey = (String) list.get(i);
            selectedSlotKey = positionKey;
            list.remove(i);
            removeSelectedPhoto();
        }
    }

    /**
     * Runs on a worker thread. Each chosen image is read through MediaStore; if that returns null,
     * the file path is resolved and ImageDecoder is tried on API 28 and later. A failed decode
     * records the file extension for the error toast, and a decoded bitmap goes to
     * saveBitmapToCache, flagged as a license image for request 888.
     */
    private void handlePickedImages(int requestCode, Intent data) {
        Bitmap bitmap = null;
        String imageFormatType = "";
        String filePath;
        Uri uri;
        Uri uri0 = data.getData();

        // With multiple selection the chooser returns the images in ClipData and leaves getData
        // null.
        if (uri0 == null) {
            ClipData clipData = data.getClipData();

            for (int i = 0; i < clipData.getItemCount(); i++) {
                try {
                    uri = clipData.getItemAt(i).getUri();
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                    if(bitmap==null) {
                        filePath = FilePathResolver.getPath(this, uri);
                        if (!filePath.isEmpty()) {
                            File file0 = new File(filePath);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                ImageDecoder.Source source0 = ImageDecoder.createSource(file0);
                                try {
                                    bitmap = ImageDecoder.decodeBitmap(source0);
                                } catch (Exception ex) {
                                    // The last dot-separated part of the path becomes the format
                                    // named in the toast, e.g. "heic" from "photo.heic".
                                    String[] arr = filePath.split("\\.");
                                    if (arr.length > 0) imageFormatType = arr[arr.length - 1];
                                }
                            }
                        }
                    }
                    // In multi-select, a null bitmap is passed over silently; only an exception
                    // shows the error for that item.
                    if(bitmap != null) {
                        if(requestCode == 888) {
                            saveBitmapToCache(bitmap, imageFormatType, true, true);
                        } else {
                            saveBitmapToCache(bitmap, imageFormatType, true, false);
                        }
                    }
                } catch (Exception ex) {
                    showPhotoError(imageFormatType);
                }
            }
        } else {
            // Single selection: a null bitmap or any exception shows the unsupported-format toast,
            // which also hides the loading panel.
            try {
                uri = data.getData();
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                if(bitmap==null) {
                    filePath = FilePathResolver.getPath(this, uri);
                    if (!filePath.isEmpty()) {
                        File file0 = new File(filePath);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            ImageDecoder.Source source0 = ImageDecoder.createSource(file0);
                            try {
                                bitmap = ImageDecoder.decodeBitmap(source0);
                            } catch (Exception ex) {
                                String[] arr = filePath.split("\\.");
                                if (arr.length > 0) imageFormatType = arr[arr.length - 1];
                            }
                        }
                    }
                }
                if(bitmap != null) {
                    if(requestCode == 888) {
                        saveBitmapToCache(bitmap, imageFormatType, false, true);
                    } else {
                        saveBitmapToCache(bitmap, imageFormatType, false, false);
                    }
                } else {
                    showPhotoError(imageFormatType);
                }
            } catch (Exception ex) {
                showPhotoError(imageFormatType);
            }
        }
    }

    /**
     * Called after buildForm, since it looks the sections up by tag. For a dating post without a
     * complete profile it broadcasts OpenMyDatingProfileWithAlert with a message and goes to the
     * main screen; the visibility updates below still run. The warning card shows only for dating,
     * the license section only for license subcategories.
     */
    private void refreshConditionalViews() {
        if(isDatingPost() && !isDatingProfileComplete()) {
            //  If the dating profile is not complete, send the user
            //  back to the Main screen to do that.
            Intent broadcastIntent = new Intent("OpenMyDatingProfileWithAlert");
            String msg = "Please complete your Dating Profile to enable posting to dating.";
            broadcastIntent.putExtra("alertMessage", msg);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            returnToMainScreen();
        }

        RelativeLayout q = (RelativeLayout) formContainer.findViewWithTag("noNudesWarning");
        if(q != null) q.setVisibility(isDatingPost() ? View.VISIBLE : View.GONE);

        q = (RelativeLayout) formContainer.findViewWithTag("License");
        if(q != null) q.setVisibility(AppUtils.requiresLicense(AppUtils.subcategory) ? View.VISIBLE : View.GONE);
    }


    /**
     * Shows the loading panel with a download message and starts ExistingPhotosTask;
     * onDownloadDone hides the panel.
     */
    private void startDownloadingExistingPhotos(String s) {
        ((TextView)findViewById(R.id.loadingText)).setText("downloading existing photos...");
        ((TextView)findViewById(R.id.loadingText)).setTextColor(Color.parseColor("#555555"));
        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
        new ExistingPhotosTask().execute(new String[]{s});
    }


    /**
     * Removes MediaStore image rows whose DATA column equals the file's path; failures are only
     * printed.
     */
    private void deleteFromMediaStore(File file) {
        //  Also removes the file's entry from the MediaStore.
        //
        try {
            getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media.DATA + "=?", new String[]{file.getPath()});
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows or hides the explanation block and the featured highlight together; returns quietly
     * before the photo section exists.
     */
    private void setPhotoRowsVisible(boolean b) {
        RelativeLayout q1 = (RelativeLayout) findViewById(photosLabelId);
        RelativeLayout q2 = (RelativeLayout) findViewById(photoDropTargetId);
        if(q1==null || q2==null) return;
        if(b) {
            q1.setVisibility(View.VISIBLE);
            q2.setVisibility(View.VISIBLE);
        } else {
            q1.setVisibility(View.GONE);
            q2.setVisibility(View.GONE);
        }
    }

    /**
     * Both show and hide reset the panel text; loading panel and text views come from the inflated
     * layout.
     */
    private void setPhotoLoading(boolean b) {
        ((TextView)findViewById(R.id.loadingText)).setText("image adjustments...");
        ((TextView)findViewById(R.id.loadingText)).setTextColor(Color.parseColor("#cccccc"));
        findViewById(R.id.loadingPanel).setVisibility(b ? View.VISIBLE : View.GONE);
    }

    /**
     * Starts a drag of the overlay: the ClipData label is the slot key, and the overlay itself
     * goes as local state, which onPhotoDrag reads back with getLocalState. It is dimmed to half
     * opacity until ACTION_DRAG_ENDED restores it. Returning true consumes the long click.
     */
    private static boolean startPhotoDrag(String positionKey, View view) {
        ClipData data = ClipData.newPlainText(positionKey+"", "");
        View.DragShadowBuilder dragShadowBuilder = new View.DragShadowBuilder(view);
        view.startDragAndDrop(data, dragShadowBuilder, view, 0);
        view.setAlpha(0.5f);
        return true;
    }

    /**
     * Hides the remove buttons during a drag and shows them again when it ends; blocks or buttons
     * that are missing are skipped.
     */
    private void setDeleteButtonsVisible(boolean b) {
        for(int r = 0; r < photoRows; r++) {
            for(int c = 0; c < photoColumns; c++) {
                String positionKey = r + ":" + c;
                String tag = "photoBlock:" + positionKey;
                RelativeLayout b0 = (RelativeLayout) formContainer.findViewWithTag(tag);
                if(b0 == null) continue;
                RelativeLayout u = (RelativeLayout) b0.findViewById(R.id.removePhotoButton);
                if(u==null) continue;
                u.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Tags the dialog "alert:<code>" so onResult can dispatch on the code. If show throws, for
     * example after the activity state was saved, the dialog is added with commitAllowingStateLoss
     * instead.
     */
    private void showAlertDialog(int alertCode, String title, String message, boolean cancellable, boolean cancelAllowed) {
        try {
            AlertDialogFragment.newMessageAlert(title, message, cancellable, cancelAllowed)
                    .show(getSupportFragmentManager().beginTransaction(), "alert:" + alertCode);
        }
        catch(Exception ex) {
            getSupportFragmentManager().beginTransaction()
                    .add(AlertDialogFragment.newMessageAlert(title, message, cancellable, cancelAllowed), "alert:" + alertCode)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Alert 7; onResult answers it with clearForm.
     */
    private void confirmClearAll() {
        showAlertDialog(7, "", "Are you sure you would like to clear all entered information and selected photos?", true, true);
    }

    /**
     * Both arguments are overlay tags "photoBlock:r:c:p"; stripping prefix and suffix gives keys
     * such as "1:0". Two filled slots swap images and file entries. Two empty slots only refresh
     * the grid. With one filled, its photo moves to the empty slot, the emptied overlay is hidden
     * and the map entry moves. An empty tag splits into one part, so such calls return without
     * change.
     */
    private void swapPhotoSlots(String blockTag0, String blockTag1) {
        RelativeLayout b0 = formContainer.findViewWithTag(blockTag0);
        RelativeLayout b1 = formContainer.findViewWithTag(blockTag1);

        String positionKey0 = blockTag0.replaceFirst("^photoBlock:", "").replaceFirst(":p$", "");
        String positionKey1 = blockTag1.replaceFirst("^photoBlock:", "").replaceFirst(":p$", "");
        if(b0==null || b1==null ||
                positionKey0.split(":").length != 2 ||
                positionKey1.split(":").length != 2) return;
        int r0 = Integer.parseInt(positionKey0.split(":")[0]);
        int c0 = Integer.parseInt(positionKey0.split(":")[1]);
        int r1 = Integer.parseInt(positionKey1.split(":")[0]);
        int c1 = Integer.parseInt(positionKey1.split(":")[1]);

        // Rebuilding the keys from the parsed numbers gives the exact "r:c" format used in
        // photoSlots.
        String key0 = r0 + ":" + c0;
        String key1 = r1 + ":" + c1;
        ImageView img0 = b0.findViewById(R.id.photoImage);
        ImageView img1 = b1.findViewById(R.id.photoImage);
        String filename0 = (String) photoSlots.get(key0);
        String filename1 = (String) photoSlots.get(key1);
        if(img0==null || img1==null) return;
        if(filename0 != null && filename1 != null) {
            Drawable tmp = img0.getDrawable();
            img0.setImageDrawable(img1.getDrawable());
            img1.setImageDrawable(tmp);
            photoSlots.put(key0, filename1);
            photoSlots.put(key1, filename0);
        } else if(filename0 == null && filename1 == null) {
            refreshPhotoGrid();
        } else {
            // A null drawable marks the empty side of a mixed pair.
            if(img0.getDrawable() == null) {
                img0.setImageDrawable(img1.getDrawable());
                img1.setImageDrawable(null);
                b0.setVisibility(View.VISIBLE);
                b1.setVisibility(View.INVISIBLE);
                photoSlots.put(key0, filename1);
                photoSlots.remove(key1);
            } else {
                img1.setImageDrawable(img0.getDrawable());
                img0.setImageDrawable(null);
                b1.setVisibility(View.VISIBLE);
                b0.setVisibility(View.INVISIBLE);
                photoSlots.put(key1, filename0);
                photoSlots.remove(key0);
            }
            refreshPhotoGrid();
        }
        // Both overlays are redrawn after their images changed.
        b0.invalidate();
        b1.invalidate();
    }


    private String photoKeyAt(int index) {
        //  For example; index = 8, (photoColumns=2) key = 4:0
        return (int)(index / photoColumns) + ":" + (index % photoColumns);
    }


    /**
     * Restores every plus icon and hides every camera/gallery overlay; all ten blocks must already
     * exist.
     */
    private void resetPhotoOverlays() {
        for(int r = 0; r < photoRows; r++) {
            for(int c = 0; c < photoColumns; c++) {
                String positionKey = r + ":" + c;
                String tag = "photoBlock:" + positionKey;
                RelativeLayout b0 = (RelativeLayout) formContainer.findViewWithTag(tag);
                ImageView plusSign = b0.findViewWithTag(tag + ":l");
                plusSign.setVisibility(View.VISIBLE);
                RelativeLayout overlay = (RelativeLayout) b0.findViewById(R.id.photoSourceOverlay);
                overlay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Example: slots 0:0, 0:1 and 1:0 filled gives lastFilledIndex 2 and visibleCount 4, so
     * indices 0 to 3 show and the explanation appears (4 > 2). With no photos visibleCount is 1
     * and only slot 0:0 shows; with all ten filled it is 11 and every slot shows.
     */
    private void refreshPhotoGrid() {
        //  Shows the filled photo blocks plus one empty block after the last
        //  filled one (two blocks at least).
        int lastFilledIndex = -1;
        for(int r = 0; r < photoRows; r++) {
            for(int c = 0; c < photoColumns; c++) {
                int index = photoColumns * r + c;
                String positionKey = r + ":" + c;
                if(photoSlots.containsKey(positionKey)) lastFilledIndex = index;
            }
        }
        int visibleCount = lastFilledIndex + 2;
        for(int r = 0; r < photoRows; r++) {
            for(int c = 0; c < photoColumns; c++) {
                boolean visible = photoColumns * r + c < visibleCount;
                String positionKey = r + ":" + c;
                String tag = "photoBlock:" + positionKey;
                ((RelativeLayout) formContainer.findViewWithTag(tag)).setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
        setPhotoRowsVisible(visibleCount > 2);
    }

    private boolean hasPhotoAt(int r, int c) {
        String positionKey = r + ":" + c;
        return photoSlots.containsKey(positionKey);
    }

    /**
     * Blanks every visible edit box, then the license photo, then all photos; submitAttempted
     * stays set, so later edits are still checked.
     */
    private void clearForm() {
        for(String key : visibleFieldKeys) {
            String[] arr = findFieldSpec(key);
            if(arr.length != 3) continue;
            String label = arr[1];
            EditText edit = formContainer.findViewWithTag(label + ":e");
            edit.setText("");
        }
        clearLicensePhoto();
        clearAllPhotos();
    }


    /**
     * For an edit whose photo_info is "count:host" with count above zero the stored host is kept;
     * otherwise one of the colon-separated AppUtils.photoHosts is chosen at random, e.g. "a:b:c"
     * gives each host a one-in-three chance.
     */
    private String pickServerHost() {
        //  Picks the photo server host for the posting; an edited posting
        //  with photos keeps the host it already uses.
        //
        if(isEditing) {
            String photoInfo = (String)formData.get("photo_info");
            if(!photoInfo.startsWith("0:")) {
                String[] arr = photoInfo.split(":");
                if(arr.length == 2) {
                    if (AppUtils.parseInt(arr[0], 0, 0, Integer.MAX_VALUE) > 0)
                        return arr[1];
                }
            }

        }
        String host = "";
        String[] arr = AppUtils.photoHosts.split(":");
        host = arr[new Random().nextInt(arr.length)];
        return host;
    }

    private void uploadLicensePhoto(String photoPath) {
        String str = "";
        // Scaled to at most 900 x 900, then encoded as JPEG at quality 100 and sent as a base64
        // data URI.
        Bitmap bitmap = AppUtils.loadScaledBitmap(photoPath, maxImageWidth, maxImageHeight);
        if (bitmap != null) {
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                byte[] ba = byteArrayOutputStream.toByteArray();
                str = Base64.encodeToString(ba, 0);
            } catch(Exception ex) {
                str = "";
            }
        }
        // An image that could not be loaded or encoded is not sent at all.
        if (str.length() > 0) {
            HashMap params = new HashMap();
            params.put("posting_id", postingId);
            params.put("image", "data:image/jpeg;base64," + str);
            String urlString = "https://" + serverHost + "/i/lcns.x";
            HttpClient.request("POST", urlString, params);
        }
    }


    /**
     * Uploads one photo under the tag "img<phototag>", which the photo-order map refers to. Before
     * the request a progress row numbered n_uploads is added; afterwards it is marked done and the
     * row counter advances. A photo that fails to load or encode adds no row and sends nothing.
     */
    private void uploadPhoto(String photoPath, int phototag, int n_uploads) {
        String str = "";
        Bitmap bitmap = AppUtils.loadScaledBitmap(photoPath, maxImageWidth, maxImageHeight);
        if (bitmap != null) {
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                byte[] ba = byteArrayOutputStream.toByteArray();
                str = Base64.encodeToString(ba, 0);
            } catch(Exception ex) {
                str = "";
            }
        }
        if(str.length() > 0) {
            // The row shows n_uploads, the count of new photos sent so far, not the server tag.
            showUploadProgress(nextUploadIndex, n_uploads);

            HashMap params = new HashMap();
            params.put("posting_id", postingId);
            params.put("image", "data:image/jpeg;base64," + str);
            params.put("tag", "img" + phototag);
            String urlString = "https://" + serverHost + "/i/pi.x";
            HttpClient.request("POST", urlString, params);
            updatePhotoCounter(nextUploadIndex++);
        }
    }

    private void onPhotoSlotClick(String positionKey, View view) {
        onPhotoSlotTapped(positionKey);
    }

    /**
     * The overlay tag "photoBlock:1:0:p" becomes the key "1:0", kept in selectedSlotKey until
     * alert 6 is answered.
     */
    private void onPhotoDeleteRequest(View view) {
        selectedSlotKey = view.getTag().toString().replace("photoBlock:","").replace(":p","");
        showAlertDialog(6, "", "Remove this photo?", true, true);
    }

    /**
     * Registered on every photo overlay, so each sees the whole drag. DRAG_STARTED records the
     * source overlay's tag and hides the remove buttons; ENTERED swaps the source photo into the
     * entered slot as a live preview, first undoing the previous preview. No drop event is
     * handled, so the last preview remains the final order when the drag ends.
     */
    private boolean onPhotoDrag(View view, DragEvent event) {
        View view1 = (View) event.getLocalState();
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                dragSourceSlot = view1.getTag().toString();
                dragTargetSlot = "";
                setDeleteButtonsVisible(false);
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                String targetSlot = view.getTag().toString();
                if("".equals(dragSourceSlot)) {
                    swapPhotoSlots(dragSourceSlot, targetSlot);
                } else {
                    //  undo the previous preview swap, then preview the new one
                    swapPhotoSlots(dragTargetSlot, dragSourceSlot);
                    // Re-entering the source slot leaves the undone state in place and clears
                    // dragTargetSlot.
                    if(!targetSlot.equals(dragSourceSlot))
                        swapPhotoSlots(dragSourceSlot, targetSlot);
                }
                dragTargetSlot = (!targetSlot.equals(dragSourceSlot)) ? targetSlot : "";
                break;
            // Restores the dimmed overlay and the remove buttons however the drag ended.
            case DragEvent.ACTION_DRAG_ENDED:
                view1.setAlpha(1.0f);
                setDeleteButtonsVisible(true);
                break;
        }
        return true;
    }

    private void onPostClick(View view) {
        AppUtils.hideKeyboard(this);
        // A Post tap reports errors in alerts, unlike the top save button used while editing.
        returnToMainOnError = false;
        submitPosting();
    }

    private void onClearClick(View view) {
        AppUtils.hideKeyboard(this);
        confirmClearAll();
    }

    /**
     * Adds row i to the upload panel with ids derived from i: 12000 row, 12100 label, 12200 grey
     * track half the screen wide, 12300 a red block sliding along it every 2s without end, 12400 a
     * hidden checkmark. Row i is placed below row i - 1, so rows must be added with consecutive
     * numbers starting at 1.
     */
    private void showUploadRow(int i, int j) {
        ProgressBar progressBar = findViewById(R.id.uploadProgressBar);
        // The indeterminate bar gives way to the per-upload rows as soon as the first row appears.
        progressBar.setVisibility(View.GONE);

        RelativeLayout rl0 = (RelativeLayout) findViewById(R.id.uploadRows);
        RelativeLayout rl1 = new RelativeLayout(this);
        rl1.setId(i + 12000);
        rl1.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lparams.setMargins(0, 10, 0, 0);
        if(i > 1) {
            int i0 = 12000 + i - 1;
            lparams.addRule(RelativeLayout.BELOW, i0);
        } else {
            lparams.addRule(RelativeLayout.BELOW, R.id.progressText);
        }
        lparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rl0.addView(rl1, lparams);
        TextView tv = new TextView(this);
        tv.setId(i + 12100);
        tv.setGravity(Gravity.CENTER);
        // Positive j shows the upload count, 0 shows "publishing", a negative value "X".
        tv.setText((j > 0) ? (j + "") : ((j == 0) ? "publishing" : "X"));
        tv.setTextColor(Color.WHITE);
        // setTextSize without a unit uses sp; dividing by density gives 7sp at density 2.
        tv.setTextSize(14 / density);
        RelativeLayout.LayoutParams lparams2 = new RelativeLayout.LayoutParams(-2, 20);
        lparams2.addRule(RelativeLayout.CENTER_VERTICAL);
        rl1.addView(tv, lparams2);
        int barWidth = (int)getResources().getDisplayMetrics().widthPixels / 2;
        RelativeLayout rl2 = new RelativeLayout(this);
        rl2.setId(i + 12200);
        rl2.setBackgroundColor(0xffaaaaaa);
        RelativeLayout.LayoutParams lparams2b = new RelativeLayout.LayoutParams(barWidth, 2);
        lparams2b.setMargins(10, 0, 0, 0);
        lparams2b.addRule(RelativeLayout.CENTER_VERTICAL);
        lparams2b.addRule(RelativeLayout.RIGHT_OF, tv.getId());
        rl1.addView(rl2, lparams2b);
        RelativeLayout rl3 = new RelativeLayout(this);
        rl3.setId(i + 12300);
        rl3.setBackgroundColor(0xffff0000);
        RelativeLayout.LayoutParams lparams3 = new RelativeLayout.LayoutParams(20, -1);
        rl2.addView(rl3, lparams3);
        Animation anim = new TranslateAnimation(0f, (float)barWidth + 20f, 0f, 0f);
        anim.setDuration(2000);
        anim.setFillAfter(true);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.RESTART);
        rl3.startAnimation(anim);
        RelativeLayout rl4 = new RelativeLayout(this);
        rl4.setId(i + 12400);
        rl4.setBackgroundResource(R.drawable.checkmark);
        rl4.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lparams4 = new RelativeLayout.LayoutParams(20, 20);
        lparams4.setMargins(10, 0, 0, 0);
        lparams4.addRule(RelativeLayout.CENTER_VERTICAL);
        lparams4.addRule(RelativeLayout.RIGHT_OF, tv.getId());
        rl1.addView(rl4, lparams4);
    }

    /**
     * Hides the loading panel; unless keepPosition is set, it also scrolls to the bottom so the
     * new photo is in view.
     */
    private void onTransmitDone(boolean keepPosition) {
        setPhotoLoading(false);
        if(!keepPosition) {
            scrollToBottomDelayed();
        }
    }

    /**
     * Names the extension when known, e.g. "Unsupported .heic image format"; an empty one gives
     * the generic text.
     */
    private void showUnsupportedFormat(String ext) {
        setPhotoLoading(false);
        Toast.makeText(this,
                ext.isEmpty() ? "Unsupported image format" :
                        "Unsupported ." + ext + " image format",
                Toast.LENGTH_LONG).show();
    }

    private void handlePickedImagesAsync(int requestCode, Intent data) {
        handlePickedImages(requestCode, data);
    }

    /**
     * UI-thread end of loadPhotoAsync: places the photo, then hides the panel and scrolls to the
     * bottom.
     */
    private void onImageLoaded(Bitmap bitmap, String filePath) {
        addPhotoToGrid(bitmap, filePath);
        setTransmittingState(false);
    }

    private void showErrorAlert(String str) {
        showAlertDialog(1, "", str, true, false);
    }

    /**
     * Returns server key, label and mode for a field key, e.g. "mil" gives ["xtra_miles",
     * "Mileage", "i"]. An unknown key gives an empty array, which every caller checks for by
     * requiring length 3.
     */
    private String[] findFieldSpec(String key) {
        for(Object spec0 : fieldSpecs) {
            String spec = (String) spec0;
            String[] arr = spec.split(" :: ");
            if(key.equals(arr[0])) {
                String[] arr2 = new String[3];
                arr2[0] = arr[1];
                arr2[1] = arr[2];
                arr2[2] = arr[3];
                return arr2;
            }
        }
        return new String[0];
    }

    private void updatePhotoCounter(int nth) {
        runOnUiThread(() -> showUploadResult(nth));
    }

    /**
     * Reverse lookup from server key to label; the first match wins, so "item_price" gives "Price"
     * even though Age and Rent / Price share that key.
     */
    private String getFieldLabel(String key) {
        for (Object spec0 : fieldSpecs) {
            String spec = (String) spec0;
            String[] arr = spec.split(" :: ");
            if (arr.length >= 3) {
                if (key.equals(arr[1])) {
                    return arr[2];
                }
            }
        }
        return "";
    }

    /**
     * A non-empty message colours the label red and shows the message under the edit box; an empty
     * one restores the label colour and hides the line. Unknown keys or a missing label leave
     * everything as is.
     */
    private void setFieldErrorLabel(String key, String msg) {
        String[] arr = findFieldSpec(key);
        if(arr.length != 3) return;
        String label = arr[1];
        TextView tv1 = (WrapWidthTextView) formContainer.findViewWithTag(label + ":t");
        TextView tv2 = (TextView) formContainer.findViewWithTag(label + ":r");
        if(tv1==null) return;
        if(!"".equals(msg)) {
            tv1.setTextColor(Color.parseColor("#aa0000"));
            tv2.setText(msg);
            tv2.setVisibility(View.VISIBLE);

        } else {
            tv1.setTextColor(Color.parseColor(labelColor));
            tv2.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the Post card and its spinner; both are found inside the holder by their tag suffixes.
     */
    private void setPostButtonBusy(boolean busy) {
        RelativeLayout holder = (RelativeLayout) formContainer.findViewWithTag("postButtonHolder");
        CardView cardView = (CardView) holder.findViewWithTag("postButtonHolder:c");
        ProgressBar progressBar = (ProgressBar) holder.findViewWithTag("postButtonHolder:p");
        if(cardView != null) cardView.setVisibility(busy ? View.GONE : View.VISIBLE);
        if(progressBar != null) progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    private void setTransmittingState(boolean keepPosition) {
        runOnUiThread(() -> onTransmitDone(keepPosition));
    }

    /**
     * Collects the form into a map and starts PostingSubmitTask. It adds session, posting id, edit
     * flag, category, subcategory and each visible field under its server key. Checks run in
     * order: required fields, then license photo, then photos, each only if the previous one
     * passed. Any message ends the attempt with an alert, or a return to the main screen when
     * returnToMainOnError is set.
     */
    private void submitPosting() {
        submitAttempted = true;
        HashMap post_dict = new HashMap();
        post_dict.put("s", AppUtils.session.sessionId);
        post_dict.put("posting_id", postingId);
        post_dict.put("in_editing", (isEditing ? "1" : "0"));
        String cat = AppUtils.category;
        String subcat = AppUtils.subcategory;
        // "x4y" becomes the user's gender pair, e.g. "w4m" for genderSelf "w" and genderOther "m".
        if("x4y".equals(subcat)) subcat = AppUtils.genderSelf + "4" + AppUtils.genderOther;
        post_dict.put("cat", cat);
        post_dict.put("subcat", subcat);

        // A new dating post without a complete profile sends the user to fill it in before
        // anything is validated.
        if(!isEditing && isDatingPost() && !isDatingProfileComplete()) {
            //  If the dating profile is not complete, send the user
            //  back to the Main screen to do that.
            Intent broadcastIntent = new Intent("OpenMyDatingProfileWithAlert");
            String msg = "Please complete your Dating Profile to enable posting to dating.";
            broadcastIntent.putExtra("alertMessage", msg);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            returnToMainScreen();
            return;
        }

        for(String key : visibleFieldKeys){
            String[] arr = findFieldSpec(key);
            if(arr.length != 3) continue;
            String key0 = arr[0];
            String label = arr[1];
            String value = ((EditText) formContainer.findViewWithTag(label + ":e")).getText().toString();
            // Payment-handle fields are cut to their last path segment, so a pasted link keeps
            // only the handle.
            if("ven".equals(key) || "pal".equals(key) || "cap".equals(key))
                value = lastPathSegment(value);
            post_dict.put(key0, value);
        }

        // Only the car field sets (cta, rva, mca in categoryFieldMap) show make and so create this
        // key.
        boolean b = post_dict.containsKey("xtra_make");     //  is car / truck
        String msg = validateRequiredFields();
        if("".equals(msg)) {
            if(AppUtils.requiresLicense(AppUtils.subcategory)) {      //  Service requiring Certificate / License
                if("".equals(licensePhotoPath)) {
                    msg = "Please upload a copy of your License.";
                }
            }
        }
        // Car ads have no title field; the title becomes "year make model", e.g. "2012 Ford
        // F-150".
        if(b) {
            String s = (String)post_dict.get("xtra_year") + " " +
                       (String)post_dict.get("xtra_make") + " " +
                       (String)post_dict.get("xtra_model");
            post_dict.put("title", s);
        }
        if("".equals(msg)) msg = checkPhotoRequirement();
        if(msg.length() > 0) {
            if(returnToMainOnError)
                returnToMainScreen();
            else
                showErrorAlert(msg);
            return;
        }

        // New dating posts get " [w4m]"-style initials appended unless the title already contains
        // them.
        if(isDatingPost() && !isEditing) {
            String datingInitials = AppUtils.genderSelf + "4" + AppUtils.genderOther;
            if(!((String)post_dict.get("title")).contains(datingInitials)) {
                String s = (String)post_dict.get("title") + " [" + datingInitials + "]";
                post_dict.put("title", s);
            }
        }
        // Only values are replaced under existing keys, which does not change the map's structure
        // during the loop.
        for(Object key : post_dict.keySet()) {
            String key0 = (String)key;
            if(key0.startsWith("xtra_")) {
                String value1 = (String)post_dict.get(key0);
                value1 = AppUtils.escapeText(value1);
                post_dict.put(key0, value1);
            }
        }
        // Kept so a session refresh can resend the same values.
        pendingParams = post_dict;
        new PostingSubmitTask().execute(new HashMap[]{post_dict});
    }


    private String checkPhotoRequirement() {
        //  Checks whether or not one or more photos is required based
        //  on the category and subcategory used for the post.  An error
        //  message is returned, and after a posting attempt the
        //  'Photos:' label is shown in red until a photo is added.
        //
        String category = AppUtils.category;
        // Example: category sss with subcategory fua and no photos gives the message; subcategory
        // waa needs none; any license subcategory needs a photo whatever its category.
        String subcategory = AppUtils.subcategory;
        String msg = "";
        if(photoSlots.size() == 0) {
            if(    (category.equals("sss") && !subcategory.equals("waa") && !subcategory.equals("tia")
                    &&!subcategory.equals("usd") && !subcategory.equals("gms"))  ||
                    AppUtils.requiresLicense(subcategory)
            ) {
                msg = "At least one photo is required for posting to this category.";
            }
        }
        // Highlighting depends on submitAttempted, so the label stays grey while the user fills in
        // a form not yet posted.
        setPhotosLabelHighlight(submitAttempted && !"".equals(msg));
        return msg;
    }

    private String validateRequiredFields() {
        //  Ensures that the description and title are long enough and that
        //  there is a make/model/year/mileage for cars.  If something is
        //  missing it returns an error message, and highlights the field in red.
        //
        boolean hasError = false;
        // Every visible field's error line is set or cleared on each call, so errors fixed since
        // the last check disappear.
        for(String key: visibleFieldKeys) {
            String[] arr = findFieldSpec(key);
            if(arr.length != 3) continue;
            String label = arr[1];
            String value = "";
            String msg = "";
            EditText etx = (TextInputEditText) formContainer.findViewWithTag(label + ":e");
            if(etx != null) value = etx.getText().toString();
            switch(key) {
                case "tit":         //  title
                    // A title needs at least 3 characters; year, make, model and mileage need 2;
                    // the description needs 15.
                    if(value.length() <= 2) {
                        msg = "Please enter a title for your posting.";
                    }
                    break;
                case "yea":         //  year - car/truck
                    if(value.length() < 2) {
                        msg = "Please enter the year of your car.";
                    }
                    break;
                case "mak":         //  make - car/truck
                    if(value.length() < 2) {
                        msg = "Please enter the make of your car (e.g. Ford).";
                    }
                    break;
                case "mod":         //  model - car/truck
                    if(value.length() < 2) {
                        msg = "Please enter the model of your car (e.g. F150).";
                    }
                    break;
                case "mil":         //  mileage - car/truck
                    if(value.length() < 2) {
                        msg = "Please enter the mileage of your car.";
                    }
                    break;
                case "des":         //  description
                    if(value.length() < 15) {
                        msg = "Your description is too short. Please elaborate.";
                    }
                    break;
                default:
                    break;
            }
            if(!"".equals(msg)) {
                hasError = true;
            }
            setFieldErrorLabel(key, msg);
        }
        return (hasError) ? "Please correct the required fields in red." : "";
    }


    private boolean isFieldHidden(String category, String subcategory, String field) {
        //  Looks up in categoryFieldMap whether the field should be
        //  hidden from the ad form.
        //
        if(category.length() != 3) category = "sss";
        // Category codes not 3 characters long are treated as sss. Example: hhh with a subcategory
        // missing from the map keeps "tit, ren, bdr, bth, des", so pri is hidden; key lists are
        // split on commas and trimmed.
        String attributeKeys = (String)categoryFieldMap.get("default");		// tit, des
        String temp = "";
        if(!"".equals(category) && categoryFieldMap.containsKey(category))
            temp = (String)categoryFieldMap.get(category);
        if(!"".equals(temp)) attributeKeys = temp;
        temp = "";
        if(!"".equals(subcategory) && categoryFieldMap.containsKey(subcategory))
            temp = (String)categoryFieldMap.get(subcategory);
        if(!"".equals(temp)) attributeKeys = temp;
        String[] temparr = attributeKeys.split(",");
        for(String key0 : temparr) {
            key0 = key0.trim();
            if(field.equals(key0)) return false;
        }
        return true;
    }

    /**
     * Complete means both genders are "w" or "m" and AppUtils.datingReady is set.
     */
    private boolean isDatingProfileComplete() {
        if(!"w".equals(AppUtils.genderSelf) && !"m".equals(AppUtils.genderSelf)) return false;		//  incomplete, needs gender
        if(!"w".equals(AppUtils.genderOther) && !"m".equals(AppUtils.genderOther)) return false;		//  incomplete, needs match gender
        return (AppUtils.datingReady) ? true : false;
    }

    /**
     * On focus the field's grandparent, or the view above it when that is not a RelativeLayout,
     * gives a hit rectangle; its top is scrolled to after the next layout pass.
     */
    private void scrollOnFocus(View v, boolean hasFocus) {
        if(hasFocus) {
            Rect r = new Rect();
            View innerFrameLayout = (View)v.getParent().getParent();
            View parentParent;
            if(!(innerFrameLayout instanceof RelativeLayout)) {
                parentParent = (View) innerFrameLayout.getParent();
                parentParent.getHitRect(r);
            } else {
                innerFrameLayout.getHitRect(r);
            }
            scrollToYAfterLayout(r.top);
        }
    }

    /**
     * On focus loss the handle field is rewritten to its last path segment. This listener replaces
     * scrollOnFocus for these fields.
     */
    private void normalizeOnFocusLost(TextInputEditText etx, View v, boolean hasFocus) {
        if(!hasFocus) {
            String value = etx.getText().toString();
            value = lastPathSegment(value);
            etx.setText(value);
        }
    }

    /**
     * Posting to the ScrollView runs the scroll after the pending layout, so positions are
     * measured from the updated views.
     */
    private void scrollToYAfterLayout(int y) {
        scrollView.post(() -> scrollToY(y));
    }

    private void scrollToBottomDelayed() {
        if(scrollView==null) return;
        scrollView.post(this::scrollToBottom);
    }

    /**
     * Draws an S-shaped arrow in the accent colour. The first quarter arc runs from the right edge
     * at the top down to the centre; the second from the centre down to the left at the bottom;
     * two short strokes at (7.5, h) form the head. The path accumulates, so each drawPath redraws
     * the earlier segments as well.
     */
    private void drawArrowIcon(Canvas canvas) {
        Paint mLinePaint = new Paint();
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStrokeWidth(2f);
        mLinePaint.setColor(Color.parseColor(accentColor));
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        Path path = new Path();
        RectF oval = new RectF();
        // The oval spans from half the head's 15px width to the right edge and is centred on the
        // top edge, so a 0–90° arc runs from the right edge to the bottom centre.
        oval.set(15F / 2F, -h * 0.5F, w, h * 0.5F);
        path.addArc(oval, 0F, 90F);
        canvas.drawPath(path, mLinePaint);
        oval.set(15F / 2F, 0.5F * h, w, h * 1.5F);
        path.addArc(oval, 180F, 90F);
        canvas.drawPath(path, mLinePaint);
        path.moveTo(15F / 2F, h);
        path.lineTo(4F, h - 15);
        path.moveTo(15F / 2F, h);
        path.lineTo(19F, h - 15);
        canvas.drawPath(path, mLinePaint);
    }

    /**
     * Adds the centred "- subcategory name -" line below belowId and returns its id; a new
     * crowdfunding post hides it.
     */
    public int buildHeader(int belowId) {
        RelativeLayout layout = new RelativeLayout(this);
        int layoutId = AppUtils.newViewId();
        layout.setId(layoutId);

        int sidePadding = AppUtils.dpToPx(20);
        layout.setPadding(sidePadding, 0, sidePadding, 0);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (belowId != -1) layoutParams.addRule(RelativeLayout.BELOW, belowId);
        layoutParams.setMargins(0, 0, 0, 0);
        formContainer.addView(layout, layoutParams);

        String header = "- " + AppUtils.subcategoryName(AppUtils.subcategory) + " -";
        TextView tv = new TextView(this);
        tv.setText(header);
        tv.setPadding(0, 0, 0, 0);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
        tv.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        tv.setTextColor(Color.parseColor("#888888"));
        tv.setId(AppUtils.newViewId());
        tv.setGravity(Gravity.CENTER);
        tv.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvParams.setMargins(0, 0, 0, 0);
        layout.addView(tv, tvParams);
        if(!isEditing && "usd".equals(AppUtils.subcategory)) tv.setVisibility(View.GONE);

        return layoutId;
    }

    /**
     * Builds one label/edit row for a field key, tags its views by label and returns the row id,
     * or belowId for an unknown key. Label and hint change with subcategory and dating. An edit
     * pre-fills from formData, a watcher keeps the title counter and errors current, and the title
     * gets a 140-character limit and a counter below the row.
     */
    public int buildFieldRow(String key, int belowId) {
        String[] arr = findFieldSpec(key);
        if(arr.length != 3) return belowId;
        String key0 = arr[0];
        String label = arr[1];
        String mode = arr[2];

        RelativeLayout layout = new RelativeLayout(this);
        int layoutId = AppUtils.newViewId();
        layout.setId(layoutId);
        // The row, label, edit box, counter and error line all use the field label as the base of
        // their tags.
        layout.setTag(label);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if(belowId != -1)
            layoutParams.addRule(RelativeLayout.BELOW, belowId);	//  below previous row
        layoutParams.setMargins(0, AppUtils.dpToPx(20), 0, 0);
        formContainer.addView(layout, layoutParams);

        RelativeLayout labelLayout = new RelativeLayout(this);
        labelLayout.setId(AppUtils.newViewId());
        labelLayout.setGravity(Gravity.RIGHT);
        RelativeLayout.LayoutParams labelLayoutParams = new RelativeLayout.LayoutParams(labelWidth, -2);
        labelLayoutParams.setMargins(AppUtils.dpToPx(20), 0, 0, 0);
        labelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        labelLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layout.addView(labelLayout, labelLayoutParams);

        WrapWidthTextView labelTextView = new WrapWidthTextView(this);
        labelTextView.setId(AppUtils.newViewId());
        labelTextView.setTag(label + ":t");
        labelTextView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        labelTextView.setSingleLine(false);
        labelTextView.setGravity(Gravity.CENTER);
        labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        labelTextView.setTextColor(Color.parseColor(labelColor));
        labelTextView.setText(label + ":");

        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
        labelLayout.addView(labelTextView, labelParams);

        TextInputEditText editText = new TextInputEditText(this);
        editText.setId(AppUtils.newViewId());
        editText.setTag(label + ":e");
        editText.setHint("");
        editText.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        editText.setTextColor(Color.parseColor("#555555"));
        editText.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#eeeeee")));
        editText.setHintTextColor(Color.parseColor("#cccccc"));
        // Mode "i" gives a numeric keyboard; only Description allows multiple lines, up to 10.
        if (mode.equals("i")) editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        else if (label.equals("Description"))
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        else
            editText.setInputType(InputType.TYPE_CLASS_TEXT);

        editText.setTextColor(Color.parseColor("#000000"));
        if (!label.equals("Description"))
            editText.setMaxLines(1);
        else
            editText.setMaxLines(10);
        RelativeLayout.LayoutParams editParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        editParams.setMargins(AppUtils.dpToPx(10), 0, AppUtils.dpToPx(20), 0);
        editParams.addRule(RelativeLayout.RIGHT_OF, labelLayout.getId());
        layout.addView(editText, editParams);
        editText.setOnFocusChangeListener((view, b) -> scrollOnFocus(view, b));
        if("title".equalsIgnoreCase(label)) {
            switch(AppUtils.subcategory) {
                case "usd": labelTextView.setText("Short summary:"); break;
                case "waa": labelTextView.setText("Item wanted:"); break;
                case "zip": labelTextView.setText("Donated item:"); break;
                default:
                    if("sss".equals(AppUtils.category) && !AppUtils.subcategory.matches("(usd|cmx|waa|bar|gms|tia|bfa)")) {
                        labelTextView.setText("Item for sale:");
                    }
            }
            if(isDatingPost()) labelTextView.setText("Seeking:");
        }
        if("description".equalsIgnoreCase(label)) {
            switch(AppUtils.subcategory) {
                case "cta": labelTextView.setText("Details:"); break;
                case "usd": labelTextView.setText("Your story:"); break;
            }
            if(isDatingPost()) labelTextView.setText("About me:");
        }
        String s = "";
        if("title".equalsIgnoreCase(label)) {
            switch(AppUtils.subcategory) {
                case "usd":
                    s = "e.g., Lost my house in a fire";
                    break;
                default:
                    if("sss".equals(AppUtils.category) && !AppUtils.subcategory.matches("(usd|cmx|gms|tia|bfa)")) {
                        s = "e.g. Toaster";
                    }
            }
            if(isDatingPost()) s = "Who are you looking for?";
        } else if("description".equalsIgnoreCase(label)) {
            s = "";
            switch(AppUtils.subcategory) {
                case "usd":
                    s = "Please tell your story in detail. Why are you struggling financially? " +
                            "How would this help from the community improve your situation?";
                    break;
                case "zip":
                    s = "How would you describe this item? " +
                            "Why are you donating it, and is there anything wrong with it?";
                    break;
                case "waa":
                    s = "Why do you need this item? " +
                            "How would a community donation improve your situation?";
                    break;
                case "cta":
                    s = "Please provide a description of your car. " +
                            "Does it hold a clean title? Are there any mechanical issues? Why are you selling it?";
                    break;
                default:
                    if("sss".equals(AppUtils.category) && !AppUtils.subcategory.matches("(usd|cmx|waa|bar|gms|tia|bfa)")) {
                        s = "How would you describe this item? Why are you selling it, and " +
                                "is there anything wrong with it? Are you open to offers?";
                    }
            }
            if(isDatingPost()) {
                s = "Provide prospective matches with some insights into who you are. What " +
                        "captures your interest? What hobbies do you enjoy? How do you typically " +
                        "spend your weekends? Is there anything unique or distinctive about " +
                        "yourself that you'd like to share?";
            }
        }
        // Server-key hints come after the label-based ones, so a car year, make or model hint
        // wins.
        if("xtra_year".equals(key0)) s = "e.g. 2012";
        if("xtra_make".equals(key0)) s = "e.g. Ford";
        if("xtra_model".equals(key0)) s = "e.g. F-150";
        if("xtra_pal".equals(key0)) s = "e.g. jen1234 in paypal.me/jen1234";
        if("xtra_ven".equals(key0)) s = "e.g. amy1234 in venmo.com/amy1234";
        if("xtra_cap".equals(key0)) s = "e.g. ron1234 in cash.app/ron1234";
        editText.setHint(s);

        if(isEditing) {
            String label0 = label.toLowerCase();
            // The pre-fill key is the lower-cased label, matching loadEditData: "Model year" looks
            // up "model year", and Description uses "text".
            if(label0.equals("description")) label0 = "text";
            // Literal backslash-n and backslash-r pairs become newlines and remaining backslashes
            // are dropped, after HTML entities are decoded.
            if(formData.containsKey(label0)) {
                editText.setText(AppUtils.decodeHtml((String)formData.get(label0)).toString().trim()
                        .replace("\\n","\n").replace("\\r","\n").replace("\\",""));
            }
        }
        // Attached after the pre-fill, so setText above fires no callback before the counter view
        // exists.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) { }
            @Override
            public void beforeTextChanged(final CharSequence cs, int i, int i2, int i3) { }
            @Override
            public void onTextChanged(CharSequence cs, int i, int i2, int i3) {
                if(label.equals("Title")) {
                    TextView tv1 = (TextView) formContainer.findViewWithTag(label + ":c");
                    tv1.setText("" + cs.length() + "/" + titleMaxLength);
                    tv1.setTextColor(Color.parseColor((cs.length() >= titleMaxLength) ? "#ff0000" : "#cccccc"));
                }
                // Once a post was attempted, each keystroke re-checks all visible fields.
                if(submitAttempted) validateRequiredFields();
            }
        });
        if( "xtra_pal".equals(key0) || "xtra_ven".equals(key0) || "xtra_cap".equals(key0)) {
            editText.setOnFocusChangeListener((view, b) -> normalizeOnFocusLost(editText, view, b));
        }

        if(label.equals("Title")) {
            // The filter replaces any existing filters on the edit box and cuts typed or pasted
            // text at 140 characters.
            InputFilter filter = new InputFilter.LengthFilter(titleMaxLength);
            editText.setFilters(new InputFilter[]{filter});
            // The counter is added to formContainer, not to the row, placed below the row and
            // aligned with its right edge; its start value reflects any pre-filled title.
            TextView countTextView = new TextView(this);
            countTextView.setText("" + editText.getText().toString().length() + "/" + titleMaxLength);
            countTextView.setPadding(0, 0, AppUtils.dpToPx(3), 0);
            countTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f);
            countTextView.setTextColor(Color.parseColor("#cccccc"));
            countTextView.setTag(label + ":c");
            countTextView.setId(AppUtils.newViewId());
            RelativeLayout.LayoutParams countTextViewParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            countTextViewParams.setMargins(0,  -AppUtils.dpToPx(8), AppUtils.dpToPx(20), 0);
            countTextViewParams.addRule(RelativeLayout.ALIGN_RIGHT, layout.getId());
            countTextViewParams.addRule(RelativeLayout.BELOW, layout.getId());
            formContainer.addView(countTextView, countTextViewParams);
        }

        // Hidden error line under the edit box, filled by setFieldErrorLabel.
        TextView responseLabel = new TextView(this);
        responseLabel.setText("");
        responseLabel.setPadding(AppUtils.dpToPx(10), AppUtils.dpToPx(5), AppUtils.dpToPx(10), AppUtils.dpToPx(5));
        responseLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
        responseLabel.setTextColor(Color.parseColor("#aa0000"));
        responseLabel.setTag(label + ":r");
        responseLabel.setId(AppUtils.newViewId());
        responseLabel.setBackgroundColor(Color.parseColor("#fff0f0"));
        responseLabel.setVisibility(View.GONE);
        RelativeLayout.LayoutParams responseLabelParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        responseLabelParams.setMargins( 0, -AppUtils.dpToPx(8), 0, 0);
        responseLabelParams.addRule(RelativeLayout.ALIGN_LEFT, editText.getId());
        responseLabelParams.addRule(RelativeLayout.ALIGN_RIGHT, editText.getId());
        responseLabelParams.addRule(RelativeLayout.BELOW, editText.getId());
        layout.addView(responseLabel, responseLabelParams);

        return layoutId;
    }

    /**
     * Adds the Post/Update card, a hidden spinner in its place and the clear-all button below
     * them, then returns the holder's id. setPostButtonBusy toggles card and spinner by their tag
     * suffixes.
     */
    public int buildPostButtons(int belowId) {
        RelativeLayout layout = new RelativeLayout(this);
        int layoutId = AppUtils.newViewId();
        layout.setId(layoutId);
        layout.setTag("postButtonHolder");

        int padding1 = AppUtils.dpToPx(20);
        layout.setPadding(padding1, AppUtils.dpToPx(30), padding1, AppUtils.dpToPx(60));
        layout.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (belowId != -1)
            layoutParams.addRule(RelativeLayout.BELOW, belowId);
        formContainer.addView(layout, layoutParams);

        CardView cardView = new CardView(this);
        cardView.setTag("postButtonHolder" + ":c");
        cardView.setId(AppUtils.newViewId());
        RelativeLayout.LayoutParams cardViewParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(48));
        cardViewParams.setMargins(AppUtils.dpToPx(20), 0, AppUtils.dpToPx(20), 0);
        cardView.setLayoutParams(cardViewParams);
        cardView.setRadius(AppUtils.dpToPx(12));
        cardView.setCardElevation(0f);
        cardView.setCardBackgroundColor(AppUtils.buttonColor());
        layout.addView(cardView);

        Button button = new Button(this);
        button.setId(AppUtils.newViewId());
        button.setTag("postButtonHolder" + ":b");
        button.setBackgroundResource(R.drawable.buttonBackground);
        button.setAllCaps(false);
        button.setText(isEditing ? "Update" : "Post");
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        cardView.addView(button, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ProgressBar progressBar = new ProgressBar(this,
                null, android.R.attr.progressBarStyle);
        progressBar.setId(AppUtils.newViewId());
        progressBar.setTag("postButtonHolder" + ":p");
        RelativeLayout.LayoutParams progressBarParams =
                new RelativeLayout.LayoutParams(AppUtils.dpToPx(100), AppUtils.dpToPx(2));
        progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar, progressBarParams);
        progressBar.setVisibility(View.GONE);

        CardView clearCardView = new CardView(this);
        RelativeLayout.LayoutParams clearCardViewParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(48));
        clearCardViewParams.setMargins(AppUtils.dpToPx(20), AppUtils.dpToPx(20), AppUtils.dpToPx(20), 0);
        clearCardViewParams.addRule(RelativeLayout.BELOW, cardView.getId());
        clearCardView.setLayoutParams(clearCardViewParams);
        clearCardView.setRadius(AppUtils.dpToPx(12));
        clearCardView.setCardElevation(0f);
        clearCardView.setCardBackgroundColor(0x00000000);
        layout.addView(clearCardView);

        Button clearButton = new Button(this);
        clearButton.setId(AppUtils.newViewId());
        clearButton.setBackgroundResource(R.drawable.buttonBackground);
        clearButton.setAllCaps(false);
        clearButton.setText("clear all information");
        clearButton.setTextColor(Color.parseColor("#aaaaaa"));
        clearButton.setGravity(Gravity.CENTER);
        clearButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        clearButton.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        clearCardView.addView(clearButton, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        button.setOnClickListener((v) -> onPostClick(v));
        clearButton.setOnClickListener((v) -> onClearClick(v));
        return layoutId;
    }

    /**
     * Adds a centred banner below belowId and returns its id. The first line is the headline
     * (14dp, medium, dark) and the rest after the newline is small grey text. Example: "No photos
     * are required.\n(…)" gives a headline span 0 to 23 and body from 24 on, skipping the newline.
     * Text without a newline is all headline.
     */
    public int buildInfoBanner(String s, int belowId) {
        RelativeLayout layout = new RelativeLayout(this);
        int layoutId = AppUtils.newViewId();
        layout.setId(layoutId);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (belowId != -1) layoutParams.addRule(RelativeLayout.BELOW, belowId);
        layoutParams.setMargins(0, AppUtils.dpToPx(40), 0, 0);
        formContainer.addView(layout, layoutParams);

        int startPos = 0;
        int endHeadlinePos = s.length();
        int endPos = s.length();
        if(s.contains("\n")) {
            endHeadlinePos = s.split("\n")[0].length();
        }

        SpannableString titleString = new SpannableString(s);
        titleString.setSpan(new TypefaceSpan("sans-serif-medium"), startPos, endHeadlinePos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleString.setSpan(new AbsoluteSizeSpan(14, true), startPos, endHeadlinePos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleString.setSpan(new ForegroundColorSpan(Color.parseColor("#555555")), startPos, endHeadlinePos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if(endHeadlinePos < endPos) {
            TypefaceSpan textTypefaceSpan = new TypefaceSpan("sans-serif");
            titleString.setSpan(textTypefaceSpan, endHeadlinePos+1, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleString.setSpan(new AbsoluteSizeSpan(12, true), endHeadlinePos + 1, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleString.setSpan(new ForegroundColorSpan(Color.parseColor("#aaaaaa")), endHeadlinePos + 1, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        TextView textView = new TextView(this);
        textView.setId(AppUtils.newViewId());
        textView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        textView.setSingleLine(false);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        textView.setTextColor(Color.parseColor("#555555"));
        textView.setText(titleString);
        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        textViewParams.setMargins(AppUtils.dpToPx(30), 0, AppUtils.dpToPx(30), 0);
        layout.addView(textView, textViewParams);

        return layoutId;
    }

    /**
     * Adds an empty full-width block spaceHeight pixels tall below belowId and returns its id.
     */
    public int buildSpacer(int belowId, int spaceHeight) {
        RelativeLayout layout = new RelativeLayout(this);
        int layoutId = AppUtils.newViewId();
        layout.setId(layoutId);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, spaceHeight);
        if (belowId != -1) layoutParams.addRule(RelativeLayout.BELOW, belowId);
        formContainer.addView(layout, layoutParams);

        return layoutId;
    }


    /**
     * Dialog callback for alerts tagged "alert:<code>". Codes are handled only when action is
     * false: 2 returns to the main screen, 3 opens My Postings and closes this screen, 6 removes
     * the selected photo, 7 clears the form, 616 removes the license photo. A tag whose code does
     * not parse is ignored.
     */
    @Override
    public void onResult(String tag, boolean action, CharSequence text) {
        if(!action && tag.startsWith("alert:")) {
            int errCode = -1;
            try { errCode = Integer.parseInt(tag.split(":")[1]); } catch(Exception ex) { }
            if(errCode < 0) return;

            switch(errCode) {
                case 2:
                    returnToMainScreen();
                    break;

                case 3: {       //  View My Ads screen
                    Intent intent = new Intent(this, MyPostings_cPro.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(intent, 9023);
                    finish();
                } break;

                case 6: { removeSelectedPhoto(); } break;
                case 7: { clearForm(); } break;
                case 616: { clearLicensePhoto(); } break;
            }
        } else if(action && tag.startsWith("alert:")) {
            int errCode = -1;
            try { errCode = Integer.parseInt(tag.split(":")[1]); } catch(Exception ex) { }
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings back an existing main screen instance; if it is in the
     * task, the activities above it, this one included, are closed.
     */
    private void returnToMainScreen() {
        AppUtils.hideKeyboard(this);
        Intent intent = new Intent(this, MainScreen_cPro.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Keeps the keys of fieldOrder that isFieldHidden lets through, in the same order.
     */
    private void filterVisibleFields() {
        ArrayList<String> visibleFields = new ArrayList<>();
        for(String key : fieldOrder) {
            boolean isVisible = !isFieldHidden(AppUtils.category, AppUtils.subcategory, key);
            if(isVisible) visibleFields.add(key);
        }
        visibleFieldKeys = visibleFields.toArray(new String[visibleFields.size()]);
    }

    /**
     * Opens a multi-select image chooser answered with request code 999; below API 29 it waits for
     * storage permission code 7, and chooser errors are swallowed.
     */
    public void openGalleryPicker() {
        resetPhotoOverlays();

        cameraMode = false;
        if(Build.VERSION.SDK_INT < 29 && !AppUtils.checkPermission(this, 7))
            return;

        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(Intent.createChooser(intent, "Select Pictures"), 999);
        } catch(Exception ex) {
        }
    }

    /**
     * Starts the in-app camera activity with request 9036 once permission 6 and, below API 29,
     * permission 7 are granted; a missing permission returns and onRequestPermissionsResult
     * reopens the camera.
     */
    public void openCamera() {
        AppUtils.hideKeyboard(this);
        resetPhotoOverlays();
        cameraMode = true;

        if(!AppUtils.checkPermission(this, 6))
            return;
        if(Build.VERSION.SDK_INT < 29 && !AppUtils.checkPermission(this, 7))
            return;

        Intent intent = new Intent(this, CProCameraPhoto.class);
        intent.putExtra("camera_mode", true);
        intent.putExtra("checkNSFW", false);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 9036);
    }

    /**
     * The top save button leaves a new ad by returning to the main screen, but submits an edit
     * with errors routed back to the main screen; the back button closes the screen.
     */
    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.saveButton) {
            if(!isEditing) {
                returnToMainScreen();
            } else {
                returnToMainOnError = true;
                submitPosting();
            }
        } else if(view.getId() == R.id.backButton) {
            AppUtils.hideKeyboard(this);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    /**
     * Setup order matters: edit data must be parsed before the category check, the posting id and
     * photo host before photos can download, screenWidth before buildForm sizes the slots,
     * filterVisibleFields before buildForm, and refreshConditionalViews last because it looks up
     * built sections.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.postAnAd);
        findViewById(R.id.topSpacer).getLayoutParams().height = AppUtils.statusBarHeight;
        findViewById(R.id.bottomBar).getLayoutParams().height = AppUtils.bottomBarHeight;
        KeyboardHeightAdjuster.attach(this);
        imageLoader = Slidr.attach(this,
                new SlidrConfig.Builder().distanceThreshold(0.4f).build());
        AppUtils.applyTheme(this);
        density = this.getResources().getDisplayMetrics().density;
        // The "ip_location" extra selects IP-based position and place name; otherwise the GPS
        // values are used.
        boolean ipLocation = getIntent().getBooleanExtra("ip_location", false);
        if(ipLocation) {
            latitude = AppGlobals.ipLatitude;
            longitude = AppGlobals.ipLongitude;
            location = AppGlobals.ipLocationName;
        } else {
            latitude = AppGlobals.gpsLatitude;
            longitude = AppGlobals.gpsLongitude;
            location = AppGlobals.gpsCityName;
        }
        isEditing = AppUtils.editPostingData.length() > 0;
        if(isEditing) {
            loadEditData();
            // Edit data without a posting_id falls back to a new ad, though formData stays as
            // parsed.
            if(!formData.containsKey("posting_id"))
                isEditing = false;
        }

        if(!isEditing) {
            if("usd".equals(AppUtils.subcategory)) {
                ((TextView) findViewById(R.id.titleText)).setText("New Crowdfunding Campaign");
            }
        } else {
            ((TextView) findViewById(R.id.titleText)).setText("Edit Posting");
        }

        // Without a category and subcategory no fields or photo rules apply, so the screen closes.
        if("".equals(AppUtils.category) || "".equals(AppUtils.subcategory)) {
            AppUtils.hideKeyboard(this);
            finish();
            return;
        }
        Button returnButton = (Button) findViewById(R.id.backButton);
        returnButton.setOnClickListener(this);
        returnButton.setTypeface(AppUtils.buttonTypeface);
        postingId = (!isEditing) ? generatePostingId() : (String)formData.get("posting_id");
        serverHost = pickServerHost();

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        titleView = findViewById(R.id.titleText);
        submitButton = findViewById(R.id.saveButton);
        submitButton.setOnClickListener(this);
        submitButton.setTypeface(AppUtils.buttonTypeface);
        contentLayout = (RelativeLayout) findViewById(R.id.contentLayout);
        formContainer = (RelativeLayout) findViewById(R.id.formContainer);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        loadingOverlay = (RelativeLayout) findViewById(R.id.loadingOverlay);
        loadingOverlay.setVisibility(View.VISIBLE);
        progressText = (TextView) findViewById(R.id.progressText);
        // Stale temporary and old recycled images are swept in the background each time the screen
        // opens.
        new PhotoCleanupTask().execute(new Void[0]);
        loadingOverlay.setVisibility(View.INVISIBLE);
        filterVisibleFields();
        buildForm();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        final RelativeLayout root = (RelativeLayout) findViewById(R.id.rootLayout);
        root.getViewTreeObserver().addOnGlobalLayoutListener(
             new ViewTreeObserver.OnGlobalLayoutListener() {
                 @Override
                 public void onGlobalLayout() {
                     //  Hides the bottom bar while the soft keyboard is shown.
                     Rect r = new Rect();
                     root.getWindowVisibleDisplayFrame(r);
                     // The root view's height minus the visible frame height gives the covered
                     // area; more than 200px is taken as an open keyboard, and the bottom bar is
                     // hidden for that time.
                     int heightDiff = root.getRootView().getHeight() - (r.bottom - r.top);
                     if (heightDiff > 200) {
                         findViewById(R.id.bottomBar).setVisibility(View.GONE);
                     } else {
                         findViewById(R.id.bottomBar).setVisibility(View.VISIBLE);
                     }
                 }
             }
        );
        refreshConditionalViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for(int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];

            // A granted camera or storage permission reopens the source chosen in cameraMode.
            if(permission.equals(Manifest.permission.CAMERA) ||
                    permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if(grantResult == PackageManager.PERMISSION_GRANTED) {
                    if(cameraMode) openCamera();
                    else openGalleryPicker();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Runs on the picker's worker thread. The bitmap is written as JPEG quality 100 to a new image
     * path, errors swallowed, and the file's recorded orientation is set to 0. A non-empty file
     * continues to loadPhotoAsync or loadLicenseAsync on the same thread. A null bitmap or empty
     * file shows the format error only for a single pick.
     */
    private void saveBitmapToCache(Bitmap bitmap, String imageFormatType, boolean isMultiple, boolean isLicensePhoto) {
        if(bitmap == null) {
            if(!isMultiple) showPhotoError(imageFormatType);
            return;
        }
        String filePath = AppUtils.newImagePath(this);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(new File(filePath));
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bufferedOutputStream);
            } catch(Exception ex) {
            }
            finally {
                //  closing the buffered stream also closes the file stream
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
            }
        } catch(Exception ex) {
        }
        AppUtils.setImageOrientation(filePath, 0);
        File file = new File(filePath);
        // An empty file means the compress or write failed.
        if(file.length() != 0) {
            if(!isLicensePhoto) loadPhotoAsync(filePath);
            else loadLicenseAsync(filePath);
        } else {
            if(!isMultiple) showPhotoError(imageFormatType);
        }
    }

    /**
     * Worker-thread counterpart of loadPhotoAsync for the license: copy unless recycled, apply
     * orientation, decode, cut to a photoSize square, then hand it to setLicensePhoto on the UI
     * thread.
     */
    private void loadLicenseAsync(String filePath) {
        if(!filePath.contains(AppUtils.recycledImagePrefix)) {
            String cachePath = AppUtils.newImagePath(this);
            AppUtils.copyFile(filePath, cachePath);
            AppUtils.setImageOrientation(cachePath, AppUtils.readImageOrientation(this, cachePath));
            filePath = cachePath;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, photoSize, photoSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        String finalFilePath = filePath;
        runOnUiThread(() -> setLicensePhoto(thumbnail, finalFilePath));
    }

    /**
     * Posts the toast to the UI thread, since the picker code calling it runs on a worker thread.
     */
    private void showPhotoError(String imageFormatType) {
        runOnUiThread(() -> showUnsupportedFormat(imageFormatType));
    }

}
