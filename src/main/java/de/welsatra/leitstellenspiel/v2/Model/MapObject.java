/*
 * Holds a map item's position, title, subtitle and icon bitmap, and mirrors each change onto a
 * Google Maps marker once addToMap has created one. Every setter stores its value first and
 * touches the marker only when one exists, so values set before addToMap only seed CreateMarker.
 * Marker updates reopen an info window that was open before the change. removeMarker detaches the
 * marker, after which the setters only store values again.
 */
package de.welsatra.leitstellenspiel.v2.Model;

import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.welsatra.leitstellenspiel.v2.Utils;

public abstract class MapObject
{
  private Marker mMarker;
  private LatLng mCoordinates;
  private String mTitle;
  private String mSubtitle;
  private Bitmap mIcon;

  /**
   * The marker starts hidden while no icon bitmap exists, and becomes visible once setIcon
   * supplies one through setInternIcon.
   */
  protected MarkerOptions CreateMarker()
  {
    MarkerOptions markerOptions = new MarkerOptions();
    markerOptions.position(getCoordinates());
    markerOptions.title(getTitle());
    markerOptions.snippet(getSubtitle());

    if (this instanceof GameObject && ((GameObject) this).getType() == GameObject.GameObjectType.Mission)
    {
      // für Einsätze wird ein anderer zIndex gesetzt
      markerOptions.zIndex(0.8f);
    }

    if (markerOptions.getIcon() == null)
    {
      if (mIcon != null)
        markerOptions.icon(Utils.createMarkerIcon(mIcon));
      else
        markerOptions.visible(false);
    }

    return markerOptions;
  }

  public void Update(MapObject object)
  {
    setCoordinates(object.getCoordinates());
    setIcon(object.getIcon());
    setTitle(object.getTitle());
    setSubtitle(object.getSubtitle());

    // Showing the info window again makes an open window display the new title and subtitle.
    if (hasMarker() && mMarker.isInfoWindowShown())
    {
      mMarker.showInfoWindow();
    }
  }

  public void addToMap(GoogleMap map)
  {
    mMarker = map.addMarker(this.CreateMarker());
    // The tag links the marker back to this object, so code holding only the marker can reach the
    // model.
    mMarker.setTag(this);
  }

  public void removeMarker()
  {
    if (mMarker != null)
    {
      // The field is cleared before removal, so hasMarker is already false when remove runs.
      Marker m = mMarker;
      mMarker = null;
      m.remove();
    }
  }

  public LatLng getCoordinates()
  {
    return mCoordinates;
  }

  public void setCoordinates(LatLng Coordinates)
  {

    mCoordinates = Coordinates;
    if (hasMarker())
    {

      boolean infoWindowShown = mMarker.isInfoWindowShown();
      mMarker.setPosition(Coordinates);

      if (infoWindowShown)
        mMarker.showInfoWindow();
    }
  }

  public boolean hasMarker()
  {

    return mMarker != null;
  }

  public void setIcon(Bitmap bitmap)
  {
    mIcon = bitmap;
    if (!hasMarker())
      return;

    setInternIcon(Utils.createMarkerIcon(bitmap));
  }

  /**
   * A null descriptor hides the marker instead of keeping the old icon; subclasses call this
   * directly to switch between prepared descriptors.
   */
  protected void setInternIcon(BitmapDescriptor bmd) {
    if (!hasMarker())
      return;

    boolean infoWindowShown = mMarker.isInfoWindowShown();

    if (bmd != null) {
      mMarker.setIcon(bmd);
      mMarker.setVisible(true);
    } else {
      mMarker.setVisible(false);
    }

    if (infoWindowShown)
      mMarker.showInfoWindow();
  }

  public Bitmap getIcon()
  {
    return mIcon;
  }

  public String getTitle()
  {
    return mTitle;
  }

  public void setTitle(String Title)
  {

    mTitle = Title;
    if (hasMarker())
      mMarker.setTitle(Title);
  }

  public String getSubtitle()
  {
    return mSubtitle;
  }

  public void setSubtitle(String Subtitle)
  {

    mSubtitle = Subtitle;
    if (hasMarker())
      mMarker.setSnippet(Subtitle);
  }
}
