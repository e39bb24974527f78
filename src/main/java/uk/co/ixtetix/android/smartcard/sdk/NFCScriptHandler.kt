/*
 * Executes one named NFC read script from a scheme's metadata JSON against a card through
 * SmartcardHandler. readCard first resets per-card state. resolveScripts then calls
 * loadScriptsAndKeys, which parses the JSON with Gson, picks the first script of the requested
 * type and builds PhysicalKeys from the same metadata. executeOperations walks that script's
 * operations in order: it selects applets, authenticates at most once per run, reads schema data
 * blocks into cardData and sends raw APDUs, appending flagged results to yieldedData. Callers read
 * the outcome through getCardData and getYieldedData after readCard returns, while progress text
 * is posted to the main thread.
 */
package uk.co.ixtetix.android.smartcard.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.google.gson.Gson

import kotlin.jvm.JvmStatic

import timber.log.Timber

import uk.co.ixtetix.android.smartcard.sdk.common.CardData
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardExceptionEx
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardHandlerException
import uk.co.ixtetix.android.smartcard.sdk.helpers.ByteUtils
import uk.co.ixtetix.android.smartcard.sdk.interfaces.ICardDataSchema
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IRealmManager
import uk.co.ixtetix.android.smartcard.sdk.models.response.HardwareTypeScript
import uk.co.ixtetix.android.smartcard.sdk.models.response.HardwareTypeScriptsAndKeys
import uk.co.ixtetix.android.smartcard.sdk.nfc.SmartcardHandler

internal class NFCScriptHandler (
    private val context: Context,
    private val smartcardHandler: SmartcardHandler,
    private val physicalReadMetadataJSON: String,
    private val apiKey: String,
    private val cardDataSchema: ICardDataSchema,
    private val reportProgressDelegate: (message: String) -> Unit
    ) {
    private val logTag = "NFCScriptHandler"
    /**
     * Null until readCard supplies an object or the first read_combine_data operation creates one.
     */
    private var cardData: CardData? = null
    /**
     * Only read to build elapsed-time text for logMessage; nothing in this class assigns it.
     */
    private var startTime: Long = 0

    // Data that has been asked to be returned by the scheme script
    private val yieldedData = ArrayList<ByteArray>()

    private val timberTag = "NFCHandler"

    // Diagnostic logging is disabled
    private fun logMessage(message: String) {
    }

    /**
     * Posts rather than calls directly, so the delegate runs later on the main thread, possibly
     * after readCard has returned or thrown. A new Handler is created for each message.
     */
    private fun postProgress(message: String) {
        //run this on main thread
        Handler(Looper.getMainLooper()).post {
            reportProgressDelegate.invoke(message)
        }
    }

    fun getCardData(): CardData? {
        return cardData
    }

    /**
     * Returns the internal list itself, so the next readCard clears and refills the list the
     * caller is holding.
     */
    fun getYieldedData(): List<ByteArray> {
        return yieldedData
    }

    /**
     * Load scripts for the specified type from the metadata JSON.
     */
    private fun loadScriptsAndKeys(scriptType: String): ScriptsAndKeys
    {
        var keys: PhysicalKeys

        val hwTypesAndScripts: HardwareTypeScriptsAndKeys?

        //deserialize the scripts and keys
        try {
            val gson = Gson()
            // Any Gson failure becomes INTERNAL_ERROR. Well-formed JSON that lacks a scripts list
            // passes this step and is rejected just below as not supported.
            hwTypesAndScripts = gson.fromJson(physicalReadMetadataJSON, HardwareTypeScriptsAndKeys::class.java)
        } catch (ex: Exception) {
            throw SmartcardExceptionEx(
                "Scheme configuration was unreadable.",
                enumSmartcardClientErrorType.INTERNAL_ERROR,
                ex
            )
        }

        //check scripts are present
        val hardwareTypeScripts = hwTypesAndScripts?.scripts
            ?: throw SmartcardExceptionEx(
                "Scheme configuration doesn't contain any validate scripts.",
                enumSmartcardClientErrorType.READ_CARD_NOT_SUPPORTED
            )

        //find the script of the specified type
        var matchingScript: HardwareTypeScript? = null
        // The first script whose type matches wins; later scripts with the same type are ignored.
        for (hardwareTypeScript in hardwareTypeScripts) {
            if (hardwareTypeScript.type == scriptType) {
                matchingScript = hardwareTypeScript
                break
            }
        }
        if (matchingScript == null) {
            throw SmartcardExceptionEx(
                "Scheme configuration doesn't contain a validate script.",
                enumSmartcardClientErrorType.READ_CARD_NOT_SUPPORTED
            )
        }

        //check script contains operations
        if (matchingScript.data == null || matchingScript.data.operations == null || matchingScript.data.operations.isEmpty()) {
            // A matching script with a null data section or no operations is treated as a
            // configuration error rather than an unsupported card.
            throw SmartcardExceptionEx(
                "Validate script does not contain any NFC operations.",
                enumSmartcardClientErrorType.READ_CARD_SCHEME_CONFIGURATION_ERROR
            )
        }
        // hwTypesAndScripts is known to be non-null here because the elvis check above would
        // otherwise have thrown. Its keys are passed to PhysicalKeys.create together with context
        // and apiKey.
        keys = PhysicalKeys.create(context,apiKey, hwTypesAndScripts.keys)

        // Return the script in a wrapper helper object
        return ScriptsAndKeys(keys, matchingScript)
    }

    /**
     * Read the card owned by the scheme and generate the CardData object.
     * @param cardData CardData to load up
     */
    @Throws(SmartcardExceptionEx::class, SmartcardHandlerException::class)
    fun readCard(scriptName: String, cardData: CardData?) {
        // Must run before execution. It binds the caller's CardData, so blocks that are read get
        // added to that same object, and it clears yieldedData left over from any previous card.
        resetForCard(cardData)

        // Resolve scripts from the meta data
        val scriptAndKeys: ScriptsAndKeys = resolveScripts(scriptName)
        val script = scriptAndKeys.readScript
        val physicalKeys = scriptAndKeys.physicalKeys

        // Execute the read operations
        executeOperations(script, physicalKeys)
    }

    /**
     * Execute a scheme offline read script and fill the CardData.
     */
    @SuppressLint("TimberArgCount")
    @Throws(SmartcardExceptionEx::class)
    private fun executeOperations(script: HardwareTypeScript, keys: PhysicalKeys) {
        // Local to one run, so each readCard authenticates afresh; once it is true, later
        // init_update or ext_auth operations do nothing. For example, operations [select,
        // init_update, ext_auth, read] authenticate once at init_update, using that operation's
        // keySetVersion.
        var authenticated = false

        //execute all the operations
        for (op in script.data.operations) {
            when (op.name) {
                "jcop.select" -> {
                    Timber.tag(timberTag).d("jcop.select")
                    logMessage(op.name + " " + (System.currentTimeMillis() - startTime))
                    // A missing AID, or one that hex conversion rejects, is reported as a
                    // configuration error rather than a card error.
                    if (op.metadata.aid.isNullOrEmpty()) {
                        throw SmartcardExceptionEx(
                            String.format("aid is blank for op name [%s]", op.name),
                            enumSmartcardClientErrorType.READ_CARD_SCHEME_CONFIGURATION_ERROR
                        )
                    }
                    val aid = ByteUtils.hexStringToByteArray(op.metadata.aid)
                        ?: throw SmartcardExceptionEx(
                            String.format(
                                "Unable to convert aid [%s] to bytes for op name [%s]",
                                op.metadata.aid,
                                op.name
                            ),
                            enumSmartcardClientErrorType.READ_CARD_SCHEME_CONFIGURATION_ERROR
                        )
                    Timber.tag(timberTag).d("AID %s", aid);
                    // A null checksum means the applet could not be selected.
                    val appletVersion = smartcardHandler.getAppletChecksum(aid)
                    if (appletVersion == null) {
                        // This break leaves the for loop, not just the when branch. An optional
                        // select that fails therefore ends the whole script quietly, skipping
                        // every later operation without raising an error.
                        if (op.optional)
                            break
                        else
                            throw SmartcardExceptionEx(
                                String.format(
                                    "Unable to select aid [%s] for op name [%s]",
                                    op.metadata.aid,
                                    op.name
                                ),
                                enumSmartcardClientErrorType.READ_CARD_UNKNOWN_CARD
                            )
                    }
                    // What gets yielded is the checksum bytes, not the AID.
                    if (op.yields_data) {
                        yieldedData.add(appletVersion)
                    }
                    logMessage("Applet has been selected...")
                }
                "jcop.init_update", "jcop.ext_auth" -> {
                    logMessage(op.name + " " + (System.currentTimeMillis() - startTime))

                    //authenticate if needed
                    if (!authenticated) {
                        postProgress("Authenticating primary applet...")
                        // Key existence is checked before any card exchange. The two messages
                        // differ only in whether keyset loading reported errors.
                        if (!keys.exists(op.metadata.keySetVersion)) {
                            if (keys.keysetLoadErrors) {
                                throw SmartcardExceptionEx(
                                    "Unknown keySetVersion reference in offline read script. Keyset load errors were detected.",
                                    enumSmartcardClientErrorType.READ_CARD_SCHEME_CONFIGURATION_ERROR
                                )
                            } else {
                                throw SmartcardExceptionEx(
                                    "Unknown keySetVersion reference in offline read script.",
                                    enumSmartcardClientErrorType.READ_CARD_SCHEME_CONFIGURATION_ERROR
                                )
                            }
                        }
                        // Uses the session and MAC keys for this operation's keySetVersion. A
                        // false return stops the read as an unknown card.
                        authenticated = smartcardHandler.authenticate(
                            keys.getSessionTDESKey(op.metadata.keySetVersion),
                            keys.getMACTDESKey(op.metadata.keySetVersion)
                        )
                        if (!authenticated) {
                            throw SmartcardExceptionEx(
                                "Authentication failed.",
                                enumSmartcardClientErrorType.READ_CARD_UNKNOWN_CARD
                            )
                        }
                    }
                }
                "jcop.read_combine_data" -> {
                    logMessage(op.name + " " + (System.currentTimeMillis() - startTime))
                    //read data from card
                    if (cardData == null) {
                        cardData = CardData()
                    }
                    // The operation's data_block_index must exist in the schema, and that block's
                    // type is stored alongside the raw bytes.
                    val dataBlock = cardDataSchema.getDataSchemaBlock(op.data_block_index)
                    if (dataBlock == null) {
                        throw SmartcardExceptionEx(
                            String.format(
                                "Unrecognised data block. Read script references index number %d, " +
                                        "which doesn't appear in the data schema. Read terminated.",
                                op.data_block_index
                            ),
                            enumSmartcardClientErrorType.READ_CARD_SCHEME_CONFIGURATION_ERROR
                        )
                    }
                    try {
                        // Sends the operation's APDU command list; the returned bytes are stored
                        // as a single block.
                        val rawData = smartcardHandler.sendReadDataAPDUs(op.metadata.apduCommands, true)
                        var msg = String.format("%d bytes read for block index %d", rawData.size, op.data_block_index)
                        Timber.tag(logTag).d(msg)
                        logMessage(msg)
                        Timber.tag(logTag).d("adding data block to %s", if (cardDataSchema.isIntegration) "integrations" else "core")
                        // For an integration schema the block is filed under the schema id;
                        // otherwise it goes into the core scheme blocks.
                        if (cardDataSchema.isIntegration) {
                            cardData!!.addIntegrationDataBlock(
                                cardDataSchema.id,
                                op.data_block_index,
                                dataBlock.type,
                                rawData
                            )
                        } else {
                            cardData!!.addSchemeDataBlock(
                                op.data_block_index,
                                dataBlock.type,
                                rawData
                            )
                        }
                    } catch (ex: Exception) {
                        // Any failure while reading or storing the block, including a
                        // SmartcardHandlerException, is rewrapped as READ_CARD_ERROR with the
                        // original as its cause.
                        throw SmartcardExceptionEx(
                            "Unexpected error reading card data",
                            enumSmartcardClientErrorType.READ_CARD_ERROR,
                            ex
                        )
                    }
                }
                "jcop.send_apdu" -> {
                    // Commands are sent in list order. When yields_data is set, each response is
                    // appended, so three commands add three entries.
                    for (command in op.metadata.apduCommands) {
                        logMessage("send_apdu [" + command + " [" + (System.currentTimeMillis() - startTime) + "]")
                        val res = smartcardHandler.transceive(
                            ByteUtils.hexStringToByteArray(
                                command
                            )
                        )
                        if (op.yields_data) {
                            yieldedData.add(res)
                        }
                    }
                }
                else -> logMessage("Unhandled nfc op " + op.name)
            }
        }
    }

    /**
     * Load scripts from the meta data
     */
    @Throws(SmartcardExceptionEx::class)
    private fun resolveScripts(scriptId: String): ScriptsAndKeys {

        // Load the scripts and keys from the meta data
        val scriptAndKeys: ScriptsAndKeys = loadScriptsAndKeys(scriptId)

        // Check if the requested script exist
        if (scriptAndKeys.readScript == null) {
            // loadScriptsAndKeys already throws when no script matches, so these checks only guard
            // null fields in the wrapper it returns.
            throw SmartcardExceptionEx(
                "The script $scriptId does not exist in the meta data",
                enumSmartcardClientErrorType.SCHEME_CONFIG_ERROR
            )
        }

        // Check if the physical keys exist
        if (scriptAndKeys.physicalKeys == null) {
            throw SmartcardExceptionEx(
                "No physical keys found in the meta data",
                enumSmartcardClientErrorType.SCHEME_CONFIG_ERROR
            )
        }
        return scriptAndKeys
    }

    private fun resetForCard(data: CardData?) {
        cardData = data
        yieldedData.clear()
    }

    companion object {
        /**
         * Return the first AID from the realm's resolvers that can be selected on the card
         * @param smartcardHandler Smartcard Handler
         */
        @JvmStatic
        @Throws(SmartcardHandlerException::class)
        fun getCardAID(
            smartcardHandler: SmartcardHandler,
            realmManager: IRealmManager,
            reportProgressDelegate: (message: String) -> Unit
        ): ByteArray? {
            // Resolvers are tried in the order getAIDATRResolvers returns them, and the first AID
            // that selectApplet accepts is returned; the result is null when none is accepted.
            // Exceptions from selection reach the caller.
            for (possibleAid in realmManager.getAIDATRResolvers()) {
                if (smartcardHandler.selectApplet(possibleAid.aidBytes)) return possibleAid.aidBytes
            }
            return null
        }
    }

}
