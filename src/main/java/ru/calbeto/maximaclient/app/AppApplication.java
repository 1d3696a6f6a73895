/*
 * Runs the start-up sequence once per process in onCreate and keeps the application in a static
 * field so code without its own Context can reach it. Test mode and the server list are loaded
 * before the client session, and ConnectionDao is opened before InstanceCache restores from its
 * rows.
 */
package ru.calbeto.maximaclient.app;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import ru.calbeto.maximaclient.analytics.Analytics;
import ru.calbeto.maximaclient.app.api.InstanceCache;
import ru.calbeto.maximaclient.cache.ConnectionDao;
import ru.calbeto.maximaclient.cache.NewsStorage;
import ru.calbeto.maximaclient.cache.OrderCache;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.helpers.AppInfo;
import ru.calbeto.utils.logging.LogHelper;
import ru.tinkoff.acquiring.sdk.Journal;

public class AppApplication extends MultiDexApplication {

	static Context context;

	public static Context getContext() {
		return context;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (AppConfig.isTablet(this)) {
			LogHelper.logDebug("AppApplication.OnCreate");
		}

		// getContext returns null until this line has run.
		context = this;

		AppInfo.loadVersionName(this);

		Journal.setDebug(false);

		// This first read also parses the app_params asset, which every later AppConfig reader
		// reuses.
		AppConfig.testMode = AppConfig.getBoolParam(this, "", false);
		AppConfig.loadServers(this, PreferenceManager.getDefaultSharedPreferences(this));
		ClientSession.getInstance().setContext(this);
		ClientSession.getInstance().loadFrom(this, PreferenceManager.getDefaultSharedPreferences(this));
		OrderCache.getInstance();
		OrderCache.initialize(this);
		OrderCache.getInstance().getFilteredOrders(true, false);
		ConnectionDao.getInstance().open(this);
		InstanceCache.getInstance().restore(this, ConnectionDao.getInstance().getAll());
		NewsStorage.getInstance().open(this);
		NewsStorage.getInstance().getNews();
		WorkflowController.init(this);

		Analytics.initialize(this);
	}

}
