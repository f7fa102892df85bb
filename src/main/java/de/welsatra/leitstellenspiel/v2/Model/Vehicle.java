/*
 * Models a vehicle that has two icons, a normal one and a Sonderrechte one. While Sonderrechte is
 * set and the vehicle is on the map, a Timer ticks every second and posts to a Handler, which
 * alternates the marker between the two loaded descriptors. When it is not set, the normal URL
 * goes through GameObject's single-image path and the timer is stopped. Both icons load
 * asynchronously, and ticks before they arrive leave the marker unchanged. mSonderrechte must be
 * set, by the factory or Update, before addToMap.
 */
package de.welsatra.leitstellenspiel.v2.Model;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.Utils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONObject;

public class Vehicle extends GameObject
{
  private BitmapDescriptor  mIconSonderrechte;
  private BitmapDescriptor  mIconNormal;
  private String            mSonderIconUrl;
  private String            mNormalIconUrl;
  /**
   * Null means not yet set, so the first setSonderrechte call always applies its value.
   */
  private Boolean           mSonderrechte = null;
  /**
   * Phase flag: true means the next tick shows the Sonderrechte icon.
   */
  private boolean           isBlinging;
  private Timer             mTimer;

  /**
   * Runs on the Timer's thread and only posts a message, so the marker change happens on the
   * Handler's thread, the one that constructed the Vehicle.
   */
  private class Bling extends TimerTask
  {
    @Override
    public void run()
    {
      mHandler.obtainMessage().sendToTarget();
    }
  }

  // wechselt bei jedem Timer-Tick zwischen Sonderrechte- und Normal-Icon
  private Handler mHandler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {

      // Each tick flips the phase: Sonderrechte icon, then normal, then Sonderrechte, and so on; a
      // descriptor that is still null skips that tick's change.
      if (isBlinging)
      {
        if (mIconSonderrechte != null)
          setInternIcon(mIconSonderrechte);
      }
      else
      {
        if (mIconNormal != null)
          setInternIcon(mIconNormal);
      }
      isBlinging = !isBlinging;
    }
  };

  public Vehicle()
  {
    super(GameObjectType.Vehicle);
  }

  /**
   * Returns null for anything that is not a JSONObject.
   */
  public static GameObject CreateVehicleFromJson(Object json)
  {
    if (json instanceof JSONObject)
    {
      JSONObject o = (JSONObject) json;

      Vehicle vehicle = new Vehicle();
      vehicle.setCoordinates(JsonUtils.GetLatLng(o));
      vehicle.setTitle((String) o.get("title"));
      vehicle.setId((Long) o.get("id"));
      vehicle.setSonderIconUrl((String) o.get("app_icon_path_sonderrechte"));
      vehicle.setNormalIconUrl((String) o.get("app_icon_path_normal"));
      // Only the string "1" sets it; any other value or a missing key gives false.
      vehicle.setSonderrechte("1".equals(o.get("sonderrechte")));

      return vehicle;
    }
    else
    {
      return null;
    }
  }

  @Override
  public void Update(MapObject object)
  {
    if (object instanceof Vehicle)
    {

      Vehicle vehicle = (Vehicle) object;

      setCoordinates(object.getCoordinates());
      setTitle(object.getTitle());
      setSubtitle(object.getSubtitle());

      // A changed URL loads at once on a marker already on the map; otherwise addToMap or
      // setSonderrechte loads it.
      if (mNormalIconUrl == null || !mNormalIconUrl.equals(vehicle.mNormalIconUrl))
      {
        setNormalIconUrl(vehicle.mNormalIconUrl);
        if (hasMarker())
        {
          // In Sonderrechte mode the normal icon only refreshes the blink descriptor; otherwise it
          // goes through GameObject's URL, which loads and sets the icon.
          if (hasSonderrechte())
            loadNormalImageFromUrl();
          else
            setImageUrl(mNormalIconUrl);
        }
      }

      if (mSonderIconUrl == null || !mSonderIconUrl.equals(vehicle.mSonderIconUrl))
      {
        setSonderIconUrl(vehicle.mSonderIconUrl);
        if (hasMarker() && hasSonderrechte())
          loadSonderImageFromUrl();
      }

      // Applied after the URLs, so a change of mode loads the URLs just copied.
      setSonderrechte(vehicle.mSonderrechte);
    }
  }

  private void startTimer()
  {
    startTimer(1000);
  }

  /**
   * A delay of 0 makes the first tick run at once; the default interval is 1000 ms.
   */
  private void startTimer(long interval)
  {
    if (mTimer == null)
      mTimer = new Timer();

    mTimer.scheduleAtFixedRate(new Bling(), 0, interval);
    Log.d("VehicleTimer", "Start");
  }

  private void stopTimer()
  {
    if (mTimer != null)
    {
      // A cancelled Timer cannot schedule again, so the field is cleared and startTimer creates a
      // new one.
      mTimer.cancel();
      mTimer = null;
      Log.d("VehicleTimer", "Stop");
    }
  }

  @Override
  public void addToMap(GoogleMap map)
  {
    super.addToMap(map);

    if (hasSonderrechte())
    {
      // Clearing the single image URL leaves GameObject's path with nothing to load while icons
      // come from the two descriptors.
      setImageUrl(null);

      loadSonderImageFromUrl();
      loadNormalImageFromUrl();
      startTimer();
    }
    else
    {
      // Stops any blinking left from an earlier Sonderrechte state before the normal icon is set.
      stopTimer();
      setImageUrl(mNormalIconUrl);
    }
  }

  @Override
  public void removeMarker()
  {
    stopTimer();
    super.removeMarker();
  }

  /**
   * Acts only on the first call or a real change, so repeated Updates with the same value do not
   * restart loading or the timer.
   */
  private void setSonderrechte(boolean sonderrechte)
  {

    if (mSonderrechte == null || sonderrechte != mSonderrechte)
    {

      mSonderrechte = sonderrechte;
      if (hasMarker())
      {
        if (mSonderrechte)
        {
          setImageUrl(null);

          loadSonderImageFromUrl();
          loadNormalImageFromUrl();
          if (hasMarker())
          {
            startTimer();
          }
        }
        else
        {
          stopTimer();
          setImageUrl(mNormalIconUrl);
        }
      }
    }
  }

  private boolean hasSonderrechte()
  {

    return mSonderrechte;
  }

  private void setNormalIconUrl(String Url)
  {
    mNormalIconUrl = Url;
  }

  private void setSonderIconUrl(String Url)
  {
    mSonderIconUrl = Url;
  }

  /**
   * Only stores the descriptor; the marker shows it on the next timer tick, not here.
   */
  private void loadNormalImageFromUrl()
  {
    logImageLoading("Init " + getTitle());
    logImageLoading("Init " + getTitle());

    Utils.loadImage(mNormalIconUrl, new SimpleImageLoadingListener()
    {
      @Override
      public void onLoadingStarted(String imageUri, View view)
      {
        logImageLoading("Start " + getTitle());
      }

      @Override
      public void onLoadingCancelled(String imageUri, View view)
      {
        logImageLoading("Cancel " + getTitle());
      }

      @Override
      public void onLoadingFailed(String imageUri, View view, FailReason failReason)
      {
        logImageLoading("Failed " + getTitle() + " " + failReason.toString());
      }

      @Override
      public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
      {
        logImageLoading("Complete " + getTitle());
        mIconNormal = Utils.createMarkerIcon(loadedImage);
      }
    });
  }

  /**
   * Like the normal load, this fills mIconSonderrechte for the next tick and does not touch the
   * marker.
   */
  private void loadSonderImageFromUrl()
  {
    logImageLoading("Init " + getTitle());

    Utils.loadImage(mSonderIconUrl, new SimpleImageLoadingListener()
    {
      @Override
      public void onLoadingStarted(String imageUri, View view)
      {
        logImageLoading("Start " + getTitle());
      }

      @Override
      public void onLoadingCancelled(String imageUri, View view)
      {
        logImageLoading("Cancel " + getTitle());
      }

      @Override
      public void onLoadingFailed(String imageUri, View view, FailReason failReason)
      {
        logImageLoading("Failed " + getTitle() + " " + failReason.toString());
      }

      @Override
      public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
      {
        logImageLoading("Complete " + getTitle());
        mIconSonderrechte = Utils.createMarkerIcon(loadedImage);
      }
    });
  }
}
