/*
 * Models a building, mission or vehicle on the map, identified by its type together with a numeric
 * id. The factory methods fill coordinates, title, id and an icon URL from a JSON object. addToMap
 * starts loading that URL asynchronously, and the completion callback hands the bitmap to
 * MapObject.setIcon, which updates the marker once it exists. Update copies another object's
 * fields, taking its bitmap when it has one and otherwise its URL. makeUrl turns type and id into
 * a path.
 */
package de.welsatra.leitstellenspiel.v2.Model;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.Utils;

import org.json.simple.JSONObject;

public class GameObject extends MapObject
{
  public enum GameObjectType
  {
    Building,
    Mission,
    Vehicle
  }

  private GameObjectType  mType;
  private long            mId;
  private String          mImageUrl;

  private static boolean  debug = false;

  GameObject(GameObjectType type)
  {
    mType = type;
  }

  /**
   * Does nothing without a URL; the icon only appears when onLoadingComplete calls setIcon, so
   * callers must not expect it right after this returns.
   */
  private void loadImageFromUrl()
  {
    if (mImageUrl == null)
      return;

    logImageLoading("Init " + getTitle());

    Utils.loadImage(mImageUrl, new SimpleImageLoadingListener()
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
        setIcon(loadedImage);
      }
    });
  }

  @Override
  public void addToMap(GoogleMap map)
  {
    // Loading starts before the marker exists, which works either way: a bitmap that arrives first
    // is stored in mIcon and used by CreateMarker, and one that arrives later goes to the marker
    // through setIcon.
    loadImageFromUrl();
    super.addToMap(map);
  }

  @Override
  public void Update(MapObject object)
  {

    if (object instanceof GameObject)
    {
      GameObject o = (GameObject) object;
      setCoordinates(o.getCoordinates());
      setTitle(o.getTitle());
      setSubtitle(o.getSubtitle());

      // A fetch happens only when the URL is unset or differs; a bitmap already held by the other
      // object is used directly, and in that case mImageUrl keeps its old value.
      if (getImageUrl() == null || !getImageUrl().equals(o.getImageUrl()))
      {
        if (o.getIcon() != null)
          setIcon(o.getIcon());
        else
          setImageUrl(o.getImageUrl());
      }
    }
  }

  void setImageUrl(String imageUrl)
  {

    mImageUrl = imageUrl;
    // Without a marker the URL is only stored, and addToMap loads it later.
    if (hasMarker())
      loadImageFromUrl();
  }

  public String getImageUrl()
  {

    return mImageUrl;
  }

  public void setId(long Id)
  {

    mId = Id;
  }

  public long getId()
  {

    return mId;
  }

  public GameObjectType getType()
  {

    return mType;
  }

  /**
   * Identity is type plus id only; title, coordinates and icon are ignored, so Building 7 and
   * Vehicle 7 are not equal.
   */
  @Override
  public boolean equals(Object o)
  {
    if (o instanceof GameObject)
    {
      GameObject obj = (GameObject) o;
      if (obj.getType() == this.getType() && obj.getId() == this.getId())
      {
        return true;
      }
    }
    return false;
  }

  public void logImageLoading(String text)
  {
    String logTag = this.getClass().getSimpleName();
    // Only logs when the static debug flag is set, and it starts as false.
    if (debug)
      Log.d(logTag, "ImageLoading: " + text);
  }

  /**
   * Returns null for anything that is not a JSONObject; "id" must be present as a JSON integer,
   * which json-simple reads as Long.
   */
  public static GameObject CreateBuildingFromJson(Object json)
  {

    GameObject building = null;

    if (json instanceof JSONObject)
    {
      JSONObject o = (JSONObject) json;

      building = new GameObject(GameObjectType.Building);
      building.setCoordinates(JsonUtils.GetLatLng(o));
      building.setTitle((String) o.get("name"));
      building.setId((Long) o.get("id"));
      building.setImageUrl((String) o.get("app_icon_path"));
    }

    return building;
  }

  /**
   * Unlike a building, a mission takes its title from "caption" and its subtitle from "address".
   */
  public static GameObject CreateMissionFromJson(Object json)
  {

    GameObject mission = null;

    if (json instanceof JSONObject)
    {
      JSONObject o = (JSONObject) json;

      mission = new GameObject(GameObjectType.Mission);
      mission.setCoordinates(JsonUtils.GetLatLng(o));
      mission.setTitle((String) o.get("caption"));
      mission.setSubtitle((String) o.get("address"));
      mission.setId((Long) o.get("id"));
      mission.setImageUrl((String) o.get("app_icon_path"));
    }
    return mission;
  }

  public String getUrl()
  {
    return makeUrl(mType, mId);
  }

  /**
   * Builds a path only, without host: Mission with id 42 gives "/missions/42".
   */
  public static String makeUrl(GameObjectType objType, long Id)
  {
    String postfix = null;

    switch (objType)
    {
      case Building:
        postfix = "/buildings/" + Id;
        break;
      case Mission:
        postfix = "/missions/" + Id;
        break;
      case Vehicle:
        postfix = "/vehicles/" + Id;
        break;
    }

    return postfix;
  }
}
