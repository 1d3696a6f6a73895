package ru.calbeto.utils.maps.yandex;

/**
 * Stand-in for the Yandex network locator's callback.
 */
public interface YandexLocationListener {
	void onLocation(YandexLocation location);
}
