package ru.calbeto.utils.maps.yandex;

/**
 * Stand-in for the Yandex network locator's result: where it came from and the coordinates.
 */
public class YandexLocation {
	public String source;
	public boolean fallback;
	public String latitude;
	public String longitude;
}
