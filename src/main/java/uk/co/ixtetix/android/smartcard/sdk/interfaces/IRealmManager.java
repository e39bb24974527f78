/*
 * Declares the local store the SDK reads and writes: SDK configuration, scheme and integration
 * configurations, render images, per-scheme sync status and AID/ATR resolvers. Scheme, integration
 * and base image writes declare ServerSyncException, while the SDK config write declares
 * SmartcardClientException.
 */
package uk.co.ixtetix.android.smartcard.sdk.interfaces;

import androidx.annotation.NonNull;

import java.util.Date;
import java.util.List;
import java.util.Map;

import uk.co.ixtetix.android.smartcard.sdk.client.IntegrationInfo;
import uk.co.ixtetix.android.smartcard.sdk.client.SchemeInfo;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSyncErrorCode;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.ServerSyncException;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardClientException;
import uk.co.ixtetix.android.smartcard.sdk.models.ATRAID;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.AIDATRResolverDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.IntegrationConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.RenderImageDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SDKConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SchemeConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SyncStatusDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.response.BaseRenderImage;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderImage;

public interface IRealmManager {

    void init();

    SDKConfigDTO getSDKConfig();

    SDKConfigDTO updateSDKConfigAppValues(String version, String friendlyName, String osVersion, String deviceModel);

    void addOrOverwriteSDKConfig(SDKConfigDTO config) throws SmartcardClientException;

    /**
     * Returns a list because one AID can match several scheme configurations, whereas
     * getSchemeConfigPhysicalReadMetaDataByAID returns a single one for an AID.
     */
    List<SchemeConfigDTO> getSchemeConfigsByAID(byte[] aid);

    List<SchemeConfigDTO> getAllSchemeConfigs();

    SchemeConfigDTO getSchemeConfig(String schemeId);

    SchemeConfigDTO getSchemeConfigPhysicalReadMetaDataByAID(byte[] aid);

    long getSchemeConfigCount();

    Map<String, String> getAllSchemeResolvers();

    SchemeConfigDTO getFirstVirtualSchemeConfig();

    void addOrUpdateSchemeConfig(SchemeConfigDTO schemeConfigDTO) throws ServerSyncException;

    void deleteSchemeConfig(String schemeId) throws ServerSyncException;

    void updateRenderItemsInSchemeConfig(String schemeId, String renderJson) throws ServerSyncException;

    IntegrationConfigDTO getIntegrationConfig(String integrationId);

    void addOrUpdateIntegrationConfig(IntegrationConfigDTO integrationConfigDTO) throws ServerSyncException;

    void deleteIntegrationConfig(String integrationId);

    /**
     * The flag here includes hidden schemes when true.
     */
    List<SchemeInfo> getSchemeInfoList(boolean includeHidden);

    /**
     * The flag runs the opposite way to getSchemeInfoList: true here leaves hidden schemes out.
     */
    SchemeInfo getSchemeInfo(String schemeId, boolean excludeHidden);

    List<IntegrationInfo> getIntegrationInfoList();

    /**
     * Marked non-null, so callers can iterate the result without a null check.
     */
    @NonNull
    List<CardRenderImage> getCardRenderImages();

    RenderImageDTO getRenderImage(String imageId);

    long getRenderImageCount();

    /**
     * Takes the base image models as returned by the server and stores them locally, declaring
     * ServerSyncException on failure.
     */
    void addOrUpdateBaseRenderImages(List<BaseRenderImage> baseRenderImages) throws ServerSyncException;

    /**
     * Success records the delta token and sync time for the scheme, which later sync calls can
     * send back.
     */
    void updateSyncStatusSuccess(String schemeId, String deltaToken, Date successfulSyncTime);

    /**
     * Failure overloads record a message and an error code, one also keeping the Throwable that
     * caused it.
     */
    void updateSyncStatusFailed(String schemeId, String message, enumSyncErrorCode code);

    void updateSyncStatusFailed(String schemeId, String message, Throwable throwable, enumSyncErrorCode code);

    SyncStatusDTO getSyncStatus(String id);

    List<SyncStatusDTO> getAllSyncStatus();

    void clear();

    List<AIDATRResolverDTO> getAIDATRResolvers();

    /**
     * Replaces the AID/ATR pairs held for the given scheme with the supplied list.
     */
    void refreshAIDATRs(String schemeId, List<ATRAID> atrAids);

}
