/*
 * Static helpers shared across the app. They join address lines, rebuild button-group backgrounds
 * with rounded outer corners, load images through the Universal Image Loader singleton, scale map
 * marker icons, format a GMT timestamp, keep first-start and install-referrer values in
 * SharedPreferences, hide the system bars and restart the app. initImageLoader must run before
 * loadImage or preLoadImage use the singleton. saveInstallReferrer and getInstallReferrer share
 * the "InstallReferrer" preferences file, which URLBuilder reads for the start page.
 */
package de.welsatra.leitstellenspiel.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Address;
import android.os.Build;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Utils {

    /**
     * Scale factor used by createMarkerIcon. It stays 3.0 until other code assigns it.
     */
    public static float DisplayDensity = 3.0f;

    public static String AddressToString(Address address) {
        StringBuilder sb = new StringBuilder();
        // getMaxAddressLineIndex() is the last valid index, not a count
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            sb.append(address.getAddressLine(i));

            // The separator goes only between lines, so lines "A" and "B" give "A, B". An address
            // with no lines reports -1 as its last index, so the loop never runs and the result is
            // "".
            if (i != address.getMaxAddressLineIndex())
                sb.append(", ");
        }
        return sb.toString();
    }

    /**
     * Only children whose current background is a StateListDrawable get new backgrounds. Every
     * other child is left as it is.
     */
    public static void styleButtonGroup(ViewGroup layout) {

        Context context = layout.getContext();
        float rad = context.getResources().getDimension(R.dimen.group_btn_radius);
        for (int i = 0; i < layout.getChildCount(); i++) {

            float[] radii;
            View childView = layout.getChildAt(i);
            Drawable background = childView.getBackground();

            if (i == 0) {
                // Radii come as x,y pairs in the order top-left, top-right, bottom-right,
                // bottom-left, so the first child rounds only its left side. A group with a single
                // child takes this branch and gets only left-rounded corners.
                radii = new float[]{rad, rad, 0, 0, 0, 0, rad, rad};
            } else if (i == layout.getChildCount() - 1) {
                radii = new float[]{0, 0, rad, rad, rad, rad, 0, 0};
            } else {
                radii = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
            }

            if (background instanceof StateListDrawable) {
                // Checkable children switch on state_checked. All other children get the variant
                // keyed on state_selected.
                if (childView instanceof Checkable) {
                    childView.setBackground(createGroupBtnDrawableCheck(context, radii));
                } else {
                    childView.setBackground(createGroupBtnDrawableSelect(context, radii));
                }
            }
        }
    }

    /**
     * StateListDrawable uses the first entry that matches the current state. The checked shape
     * must therefore be added before the wildcard, because the wildcard matches every state.
     */
    private static StateListDrawable createGroupBtnDrawableCheck(Context context, float[] radii) {
        StateListDrawable stateListDrawable = new StateListDrawable();

        GradientDrawable shape = (GradientDrawable) getDrawable(context, R.drawable.group_btn_checked);
        // mutate() gives this shape its own state, so changing its corners does not alter other
        // drawables loaded from the same resource.
        shape.mutate();
        shape.setCornerRadii(radii);
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, shape);

        GradientDrawable shape2 = (GradientDrawable) getDrawable(context, R.drawable.group_btn_unchecked);
        shape2.mutate();
        shape2.setCornerRadii(radii);
        stateListDrawable.addState(StateSet.WILD_CARD, shape2);

        return stateListDrawable;
    }

    /**
     * Same as createGroupBtnDrawableCheck, except that the highlighted shape is keyed on
     * state_selected.
     */
    private static StateListDrawable createGroupBtnDrawableSelect(Context context, float[] radii) {
        StateListDrawable stateListDrawable = new StateListDrawable();

        GradientDrawable shape = (GradientDrawable) getDrawable(context, R.drawable.group_btn_checked);
        shape.mutate();
        shape.setCornerRadii(radii);
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, shape);

        GradientDrawable shape2 = (GradientDrawable) getDrawable(context, R.drawable.group_btn_unchecked);
        shape2.mutate();
        shape2.setCornerRadii(radii);
        stateListDrawable.addState(StateSet.WILD_CARD, shape2);

        return stateListDrawable;
    }

    /**
     * From Lollipop on, the themed overload lets the drawable resolve theme attributes. Older
     * versions only have the overload without a theme.
     */
    private static Drawable getDrawable(Context context, int id) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return context.getResources().getDrawable(id, context.getTheme());
        else
            return context.getResources().getDrawable(id);
    }

    public static void loadImage(String imageURI, SimpleImageLoadingListener listener){
        ImageLoader loader = ImageLoader.getInstance();
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        // NonViewAware loads the image without a target view, so the bitmap reaches only the
        // listener callbacks. The options keep it in both the memory cache and the disk cache.
        ImageSize somesize = new ImageSize(0, 0);
        loader.displayImage(imageURI, new NonViewAware(somesize, ViewScaleType.FIT_INSIDE), options, listener);
    }
    /**
     * Returns true when no bitmap for the URI is in the memory cache and a background load was
     * started. Returns false when the bitmap is already cached.
     */
    public static boolean preLoadImage(String imageURI){
        ImageLoader loader = ImageLoader.getInstance();
        List<Bitmap> cachedImages = MemoryCacheUtils.findCachedBitmapsForImageUri(imageURI, loader.getMemoryCache());
        if (cachedImages == null || cachedImages.isEmpty()){
            ImageLoader.getInstance().loadImage(imageURI, new SimpleImageLoadingListener());
            return true;
        }else
            return  false;
    }

    public static BitmapDescriptor createMarkerIcon(Bitmap bmp){
        // Each side is multiplied by DisplayDensity and rounded, so a 20x30 bitmap at 3.0 becomes
        // 60x90. Filtering is on, which smooths the enlarged image.
        Bitmap newBMP = Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * DisplayDensity), Math.round(bmp.getHeight() * DisplayDensity), true);
        return BitmapDescriptorFactory.fromBitmap(newBMP);
    }

    public static String GetUTCdatetimeAsString() {
        // "MMM" writes the month as an abbreviated name in the device's default locale, so the
        // text changes with the device language.
        SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));

        return dateFormatGmt.format(new Date());
    }

    public static boolean isFirstStart(Activity activity) {
        final SharedPreferences sharedPreferences = activity.getSharedPreferences("first", Context.MODE_PRIVATE);
        // A missing key reads as true, so this stays true until firstStart has stored false.
        return sharedPreferences.getBoolean("firststart", true);
    }

    public static void firstStart(Activity activity) {
        final SharedPreferences sharedPreferences = activity.getSharedPreferences("first", Context.MODE_PRIVATE);
        // commit() writes synchronously, so an isFirstStart call made right after already reads
        // false.
        sharedPreferences.edit().putBoolean("firststart", false).commit();
    }

    public static String getInstallReferrer(Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("InstallReferrer", Context.MODE_PRIVATE);
        return sharedPreferences.getString("InstallReferrer", "");
    }

    /**
     * Full screen: the status and navigation bars show only on a swipe.
     */
    public static void hideSystemBars(Activity activity) {
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    /**
     * A second call keeps the first configuration.
     */
    public static void initImageLoader(Context context) {
        // WeakMemoryCache lets the garbage collector drop cached bitmaps. LIFO serves the newest
        // requests first. Loader threads run two steps below normal priority.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .memoryCache(new WeakMemoryCache())
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Starts the intent, or with null the app's launch screen, in a new task and ends this
     * process.
     */
    public static void triggerRebirth(Context context, Intent nextIntent) {
        Intent intent = nextIntent != null ? nextIntent : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // NEW_TASK allows the start from a context that is not an activity. CLEAR_TASK discards
        // the existing task, so the launched activity becomes its only entry.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (context instanceof Activity)
            ((Activity) context).finish();
        // Killing the process after startActivity means static state such as DisplayDensity and
        // the image loader setup does not carry over into the restarted app.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void saveInstallReferrer(Context context, String referrer) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("InstallReferrer", Context.MODE_PRIVATE);
        // commit() writes synchronously, so a getInstallReferrer call made right after sees the
        // new value.
        sharedPreferences.edit().putString("InstallReferrer", referrer).commit();
    }
}
