package de.welsatra.leitstellenspiel.v2;

/**
 * Answer of IronSourceImpl.showVideo: the video is being shown, or there is none to show.
 */
public enum ShowResult {
    success,
    error
}
