/*
 * Builds the plain-HTTP URLs the client calls, one static method per endpoint, each formatting a
 * host into a fixed path. Most paths sit under /clientapi_2/. The support-desk, instance-info and
 * server-address endpoints use root-level paths, and the driver photo uses /clientapi/. AppConfig
 * is the only shared state read: geocodeUrl adds a language suffix built from
 * AppConfig.defaultLanguage and AppConfig.serverPath, and getClientIdUrl takes its host from
 * AppConfig.getApiKey(). Nothing is cached, so every call reflects AppConfig as it is at that
 * moment.
 */
package ru.calbeto.maximaclient.http;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.utils.StringUtils;

public final class UrlBuilder {
	
	public static String pushMsgUrl(String host) {
		// The host is inserted verbatim between the scheme and the path, so it may carry a port;
		// the same holds for every host-based method here.
		return String.format("http://%s/clientapi_2/push_msg", host);
	}
	
	public static String getByGeoUrl(String host) {
		return String.format("http://%s/clientapi_2/get_by_geo", host);
	}
	
	public static String getPreOrderPriceUrl(String host) {
		return String.format("http://%s/clientapi_2/get_pre_order_price", host);
	}

	public static String getTariffsUrl(String host) {
		return String.format("http://%s/clientapi_2/get_tariffs", host);
	}

	public static String createOrderUrl(String host) {
		return String.format("http://%s/clientapi_2/create_order", host);
	}
	
	public static String confirmedByCallUrl(String host) {
		return String.format("http://%s/clientapi_2/confirmed_by_call", host);
	}

	public static String getOrderInfoUrl(String host) {
		return String.format("http://%s/clientapi_2/get_order_info", host);
	}
	
	public static String getByIdUrl(String host) {
		return String.format("http://%s/clientapi_2/get_by_id", host);
	}
	
	public static String cancelOrderUrl(String host) {
		return String.format("http://%s/clientapi_2/cancel_order", host);
	}

	public static String checkCodeUrl(String host) {
		return String.format("http://%s/clientapi_2/check_code", host);
	}

	public static String requestCallUrl(String host) {
		return String.format("http://%s/clientapi_2/request_call", host);
	}
		
	public static String requestDriverCallUrl(String host) {
		return String.format("http://%s/clientapi_2/request_drver_call", host);
	}
	
	public static String ordersListUrl(String host) {
		return String.format("http://%s/clientapi_2/orders_list", host);
	}
	
	public static String tripRatingsUrl(String host) {
		return String.format("http://%s/clientapi_2/trip_ratings", host);
	}

	public static String getProfileUrl(String host) {
		return String.format("http://%s/clientapi_2/get_profile", host);
	}
	
	public static String pingUrl(String host) {
		return String.format("http://%s/clientapi_2/ping", host);
	}
	
	/**
	 * Returns a query fragment that starts with "&", so it can only follow parameters that are
	 * already present. An empty defaultLanguage, or ru-RU in any letter case, yields
	 * "&lang=ru-RU". Any other language is sent as configured, plus "&key=" and the serverPath
	 * when serverPath is non-empty. For example, en-US with an empty serverPath gives
	 * "&lang=en-US".
	 */
	private static String languageSuffix(){
		if (!StringUtils.isEmpty(AppConfig.defaultLanguage)
				&& !"ru-RU".equalsIgnoreCase(AppConfig.defaultLanguage)) {
			if (!StringUtils.isEmpty(AppConfig.serverPath))
				// Pass the key parameter along with the language
				return "&lang=" + AppConfig.defaultLanguage + "&key=" + AppConfig.serverPath;
			else
				return  "&lang=" + AppConfig.defaultLanguage;
		} else
			return "&lang=ru-RU";
	}
	
	/**
	 * Returns value unchanged, including null.
	 */
	public static String identity(String value){
		return value;
	}
	
	/**
	 * Targets the external geocoder rather than the client host, asking for JSON and at most 10
	 * results. The address is inserted without URL encoding, so callers pass an already encoded
	 * value. The language fragment follows the sco parameter directly because languageSuffix
	 * always begins with "&".
	 */
	public static String geocodeUrl(String address){
		return String.format("http://geocode-maps.yandex.ru/1.x" +
				"/?format=json&results=10&geocode=%s" +
				"&sco=latlong%s", 
                address, languageSuffix());
	}		
	
	public static String getInstanceInfoUrl(String proxy, String apiKey) {
		return String.format("http://%s/instance_info",proxy);
	}

	public static String requestCrewsInfoUrl(String host) {
		return String.format("http://%s/clientapi_2/request_crews_info",host);
	}
	
	/**
	 * Uses the /clientapi/ path instead of /clientapi_2/ and passes the driver id as a decimal
	 * query parameter.
	 */
	public static String getDriverSmallFotoUrl(String host, int driverId) {
		return String.format("http://%s/clientapi/get_driver_small_foto?id_driver=%d",host, driverId);
	}
	
	public static String editOrderStartUrl(String host) {
		return String.format("http://%s/clientapi_2/edit_order__start",host);
	}
	
	public static String editOrderCanceledUrl(String host) {
		return String.format("http://%s/clientapi_2/edit_order__canceled",host);
	}
	
	public static String editOrderCompletedUrl(String host) {
		return String.format("http://%s/clientapi_2/edit_order__complited",host);
	}

	public static String auctionConfirmationUrl(String host) {
		return String.format("http://%s/clientapi_2/auction_confirmation",host);
	}

	public static String deviceTokenUrl(String host) {
		return String.format("http://%s/clientapi_2/device_token",host);
	}

	public static String changeProfileExtraUrl(String host) {
		return String.format("http://%s/clientapi_2/change_profile_extra",host);
	}
	
	public static String getRefParamsUrl(String host) {
		return String.format("http://%s/clientapi_2/get_ref_params",host);
	}
	
	public static String changeOrderPriceUrl(String host) {
		return String.format("http://%s/clientapi_2/change_order_price",host);
	}
	
	public static String confirmCustomPriceOperationUrl(String host) {
		return String.format("http://%s/clientapi_2/confirm_custom_price_operation",host);
	}
	
	public static String promptFriendUrl(String host) {
		return String.format("http://%s/clientapi_2/prompt_friend",host);
	}
	
	public static String getAppUrl(String host) {
		return String.format("http://%s/clientapi_2/get_app", host);
	}

	public static String getAppExtraUrl(String host) {
		return String.format("http://%s/clientapi_2/get_app_extra", host);
	}

	public static String getCodeUrl(String host) {
		return String.format("http://%s/clientapi_2/get_code", host);
	}

	public static String getClientIdUrl() {
		// The host part comes from AppConfig.getApiKey(), not from a parameter.
		return String.format("http://%s/clientapi_2/get_client_id", AppConfig.getApiKey());
	}
	
	public static String getServerAddressByIdUrl(String host, String id) {
		// The id is appended to the query string without encoding, so it must already be URL-safe.
		return String.format("http://%s/get_server_address_by_id?id=%s",host,id);
	}

	public static String getOrderDetailInfoUrl(String host) {
		return String.format("http://%s/clientapi_2/get_order_detail_info", host);
	}
	
	public static String messagesConfirmUrl(String host) {
		return String.format("http://%s/clientapi_2/messages_confirm", host);
	}
	
	public static String activatePromoCodeUrl(String host) {
		return String.format("http://%s/clientapi_2/activate_promo_code", host);
	}
	
	public static String cardPaymentStartUrl(String host) {
		return String.format("http://%s/clientapi_2/card_payment_start", host);
	}
	
	public static String cardPaymentFinishedUrl(String host) {
		return String.format("http://%s/clientapi_2/card_payment_finished", host);
	}
	
	public static String confirmReadServiceDeskMessagesUrl(String host) {
		return String.format("http://%s/clientapi_2/confirm_read_service_desk_messages", host);
	}
	
	// Вспомогательные функции для техподдержки
	public static String getChainCategoriesUrl(String host) {
		// The support-desk helpers here, up to getReplyUrl, use root-level paths with no
		// /clientapi_2/ prefix.
		return String.format("http://%s/get_chain_categoryes", host);
	}	
	
	public static String newChainAndTicketUrl(String host) {
		return String.format("http://%s/new_chain_and_ticket", host);
	}	
	
	public static String replyReadUrl(String host) {
		return String.format("http://%s/reply_read", host);
	}
	
	public static String getReplyUrl(String host) {
		return String.format("http://%s/get_reply", host);
	}
	
	public static String getExtraOrderOptionsUrl(String host) {
		return String.format("http://%s/clientapi_2/get_extra_order_options", host);
	}
	
	public static String getOrderCancelReasonsUrl(String host) {
		return String.format("http://%s/clientapi_2/get_order_cancel_reasons",host);
	}
}
