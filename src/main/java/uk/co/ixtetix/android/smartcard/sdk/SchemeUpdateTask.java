/*
 * Refreshes the locally stored card scheme data from the server: after an offline check, a
 * SchemeManager built from the management service, realm manager and vircardaService runs the base
 * render image sync and the scheme configuration sync in parallel on io threads. zip combines the
 * two booleans, and the task posts a result only when both report true, otherwise a SERVER_ERROR;
 * an exception from either sync is posted as an error with its cause.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import android.content.Context;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.UpdateSchemeConfigTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;
import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers;
import uk.co.ixtetix.android.smartcard.sdk.implementation.SchemeManager;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IManagementService;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IRealmManager;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IVircardaService;

class SchemeUpdateTask extends ResultDispatcher<UpdateSchemeConfigTaskResult> {
	private final String tag = getClass().getSimpleName();
	private Context context;

	private IManagementService managementService;
	private final IRealmManager realmManager;
	private IVircardaService vircardaService;

	public SchemeUpdateTask(Context context,
							ISmartcardClientEventHandler handler,
							IManagementService managementService,
							HashMap<String, String> options,
							IRealmManager realmManager,
							IVircardaService vircardaService){
		super(handler, options);

		this.context = context;
		this.managementService = managementService;
		this.realmManager = realmManager;
		this.vircardaService = vircardaService;
	}

	public void updateSchemes(){
		// The offline check runs on the calling thread before any work is scheduled, so no sync
		// starts without a connection.
		if(Helpers.isOffline(context)){
			postErrorType(enumSmartcardClientErrorType.OFFLINE, "Unable to check for updates when the device is offline.");
			return;
		}

		SchemeManager schemeManager = new SchemeManager(this.managementService, this.realmManager, this.vircardaService);

		Single
			.zip(Single
					.fromCallable(schemeManager::syncBaseRenderImages)
					.subscribeOn(Schedulers.io()),
					Single
							.fromCallable(schemeManager::syncSchemeConfigurations)
							.subscribeOn(Schedulers.io()),
					(imagesSynced, schemesSynced) -> (imagesSynced == Boolean.TRUE) && (schemesSynced == Boolean.TRUE))
			.subscribeOn(Schedulers.io())
			.subscribe(this::completeUpdate, this::reportUpdateError);
	}

	private void reportUpdateError(Throwable error){
		// The result argument is null here, unlike the other tasks, which pass an empty result
		// object.
		postError(null, "Unexpected exception while updates schemes. See inner cause.", error);
	}

	private void completeUpdate(Boolean result){
		if (!result) {
			postErrorType(enumSmartcardClientErrorType.SERVER_ERROR, "Unable to update the card scheme configuration data from the server. See the scheme list for errors.");
			return;
		}
		postResult(new UpdateSchemeConfigTaskResult());
	}
}
