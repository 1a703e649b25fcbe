/*
 * Sends XML requests to a terminal management server over HTTPS and applies what comes back to the
 * terminal's properties and session configuration. Every public-facing method builds a request
 * body object, passes it with a matching response parser to sendTmsRequest, and reads the filled
 * parser afterwards. sendTmsRequest always runs in the same order: choose the endpoint, configure
 * the connection, write the body, require HTTP 200, then hand the response stream to the parser.
 * For a configuration download, the response lands in a temporary file. It is then pull-parsed
 * element by element and dispatched by name into setters, with post-checks once every element has
 * been applied.
 */
package com.tellalix.chipdnamobile;

import net.iharder.Base64;

import android.content.Context;

import com.tellalix.TLSSocketFactory;
import com.tellalix.internal.XMLWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import timber.log.Timber;

/**
 * Holds no per-instance state; the only shared data is the static set of property names that may
 * be logged in full, read by handleTmsElement.
 */
class TmsConfigClient
{
    //Property names whose values are logged in full; all others are logged by length only
    private static final Set<String> knownPropertyNames = new HashSet<String>(Arrays.asList("_OutputDebugging", "_SimulateCommsFailure",
        "AccountVerificationCvmRequired", "AccountVerificationSignatureCheckRequired",
        "ApplicationGuiLatestVersion", "ApplicationLatestVersion", "ApplicationUpdateUrl",
        "AutoConfirmSupported", "BinRangeWhitelistSupported", "CardDataInputCapability",
        "CashSupported", "ChequeSupported", "ConstraintChecks",
        "DDOL", "DeferredAuthDeclineRetryPeriod", "DeferredAuthRequestPeriod",
        "DeferredAuthsSupported", "DelayOnlineProcessingSupported", "FloorLimit",
        "FloorLimits", "ForcedAcceptanceSupported", "ForceOnline", "FullIccRefundsSupported", "IccTacSets", "InternationalDiallingCode",
        "LinkedRefundsSupported", "LogFileStoreCountLimit", "MagstripeAccountTypesSupported", "ManualCardDataInputCapability",
        "MaximumAmount", "MaximumDaysBetweenTmsUpdates", "MaxTargetPercentageUsedInRandomSelection",
        "MerchantAccount", "MerchantAccounts", "MerchantCategoryCode",
        "MerchantNameAndLocation", "MinimumAmount", "MinimumMinutesBetweenStatusChecks",
        "MobilePos", "NoCvmRefundsSupported", "OfflineAuthsSupported",
        "OfflineRequestRetryMaximumTimeInterval", "OfflineRequestRetryMinimumTimeInterval",
        "OfflineSupport", "OfflineTransactionVolumeLimits", "OperationHeadTimeout",
        "OperationPollTimeout", "OperationPostTimeout", "OperatorPinRequiredRefunds",
        "OperatorPinRequiredVerification", "PanKeyEntrySupported", "PartialApprovalsCompletionSupport",
        "PartialApprovalsSupported", "PaymentPlatformStatusInterval", "PciP2PESupported",
        "PinPadConnectionTimeout", "PinPadName", "PinPadVersion",
        "PosEntryModeCode", "PreAuthsSupported", "ProcessType",
        "ReceiptCopyToEmailAddresses", "ReceiptCopyToSelf", "ReceiptFooter",
        "ReceiptHeader", "ReceiptSourceEmail", "ReceiptSourceSms",
        "RefundAmountConfirmationRequired", "RefundSignatureCheckRequired", "RegisterMaintenanceSettings",
        "RequestQueueMaximumTimeInterval", "RequestQueueMinimumTimeInterval", "RequestQueueRandomTimeInterval",
        "RkiKeyIsAvailable", "SaleAmountConfirmationRequired", "ServerTimeout",
        "ServerUrl", "SignatureCaptureSupported", "SignatureCheckRequired",
        "SignatureCheckRequiredWhenNoCvm", "SoapUsername",
        "StandaloneRefundsSupported", "TargetPercentageUsedInRandomSelection", "TDOL",
        "TerminalAdditionalCapabilities", "TerminalCapabilities", "TerminalCountryCode",
        "TerminalCurrency", "TerminalLanguage", "TerminalRiskManagementData",
        "TerminalSerialNumber", "TerminalType", "TestReceiptSelectorOverride",
        "ThresholdValueUsedInRandomSelection", "TimeOut1", "TimeOut2",
        "TimeOut3", "TippingSupported", "TippingSupported",
        "TransactionCategoryCode", "UsCommonDebitSelectionMode", "WebMisEmailAddress", "WebMisUrl"));

    /**
     * Sends a request to the TMS and returns the response. Responsible for setting up and reading from the connection.
     * @param properties {@link ChipDnaMobileProperties} for connection configuration
     * @param requestWriter {@link XmlWritable} for creating the XML request body
     * @param responseParser {@link TmsResponseParser} for parsing the result
     * @param <T> Class of response data extends {@link TmsResponseParser}
     * @return Parsed response
     * @throws TmsUpdateException failure to open a connection or transfer data
     */
    private <T extends TmsResponseParser> T sendTmsRequest(ChipDnaMobileProperties properties, XmlWritable requestWriter, T responseParser)
        throws TmsUpdateException
    {
        // Declared outside the try so the later blocks can use it; each branch that does not throw
        // assigns it.
        HttpsURLConnection connection;
        try
        {
            // The live flag wins over the dev redirect, which is only consulted outside live mode.
            // For example, live true and redirect true gives the live endpoint, and live false and
            // redirect false gives the test endpoint.
            if (properties.isLiveMode())
            {
                connection = (HttpsURLConnection) new URL("https://live.gateway.example").openConnection();
            }
            else
            {
                if (properties.isRedirectToDev())
                {
                    connection = (HttpsURLConnection) new URL("https://dev.gateway.example:22443").openConnection();
                }
                else
                {
                    connection = (HttpsURLConnection) new URL("https://test.gateway.example").openConnection();
                }
            }

            try
            {
                // The socket factory is installed before any connect call so the handshake uses
                // it; any exception from constructing or setting it becomes
                // UnableToCreateTLSSockets.
                connection.setSSLSocketFactory(new TLSSocketFactory());
            }
            catch (Exception e)
            {
                throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToCreateTLSSockets);
            }
        }
        catch (MalformedURLException e)
        {
            // MalformedURLException is a subclass of IOException, so Java requires this catch to
            // come before the IOException one; a bad URL maps to its own code rather than
            // UnableToOpenURL.
            throw new TmsUpdateException(ChipDnaMobileErrorCode.SpecifiedUrlMalformed);
        }
        catch (IOException e)
        {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToOpenURL);
        }
        try
        {
            // Both timeouts are in milliseconds, so 10 s to connect and 45 s per blocking read. A
            // timeout surfaces later as an IOException and is mapped to the error code of
            // whichever step was running.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(45000);
            // These setters must run before the connection is made; setDoOutput is also what
            // allows getOutputStream below, and setRequestMethod is the call that can raise
            // ProtocolException.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // HTTP header names are case-insensitive, so the upper-case spelling is sent as an
            // ordinary Content-Type.
            connection.setRequestProperty("CONTENT-TYPE", "text/xml");
        }
        catch (ProtocolException e)
        {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToSpecifyCommunicationProtocol);
        }

        try
        {
            // getOutputStream opens the connection implicitly, so connection and handshake
            // failures surface here and are reported as UnableToSendRequest.
            OutputStream out = connection.getOutputStream();
            // OutputStreamWriter without a charset uses the platform default, which is UTF-8 on
            // Android.
            XMLWriter writer = new XMLWriter(new OutputStreamWriter(out));
            requestWriter.writeXml(writer);
            // The writer is closed before the response code is requested, so the whole body has
            // been handed over before the client waits for the reply.
            writer.close();
        }
        catch (IOException e)
        {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToSendRequest);
        }

        try
        {
            // getResponseCode blocks until the status line arrives; only exactly 200 is accepted,
            // so other success codes such as 204 also fail with UnsuccessfulHttpRequest.
            int httpResponse = connection.getResponseCode();
            if (httpResponse != 200)
            {
                throw new TmsUpdateException(ChipDnaMobileErrorCode.UnsuccessfulHttpRequest);
            }
        }
        catch (IOException e)
        {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToGetHttpResponseCode);
        }

        try
        {
            // The parser reads straight from the network stream; an IOException from opening,
            // reading or closing it becomes UnableToReadResponse.
            InputStream in = connection.getInputStream();
            responseParser.readResponse(in);
            in.close();
            // The connection is disconnected only on this success path.
            connection.disconnect();
        }
        catch (IOException e)
        {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToReadResponse);
        }
        // The same parser instance that was passed in is returned, now populated, so callers get
        // its concrete type T and can call its getters without a cast.
        return responseParser;
    }

    /**
     * Fetch and apply the current UTC date (also updates the session configuration).
     * @param properties {@link ChipDnaMobileProperties} for connection configuration
     * @param sessionConfig {@link SessionConfig} for session requirements
     * @return The current UTC
     * @throws TmsUpdateException Failed to receive or parse TMS response
     * @throws ConfigurationException Failed to validate TMS response values
     */
    Date fetchAndApplyTmsDate(ChipDnaMobileProperties properties, SessionConfig sessionConfig)
        throws TmsUpdateException, ConfigurationException
    {
        // Applies the server's application, terminal, config-update and log-capture state to
        // sessionConfig before returning, so the session is updated even if the caller ignores the
        // returned date.
        TmsTimeRequest request = new TmsTimeRequest(properties);
        TmsTimeResponse response = sendTmsRequest(properties, request, new TmsTimeResponse());

        sessionConfig.setApplicationUpdateRequired(response.getApplicationState());
        sessionConfig.setTerminalStateFromString(response.getTerminalState());

        sessionConfig.setConfigUpdateRequired(response.getConfigRequiredUtc());
        sessionConfig.setLogCaptureBeginUtc(response.getLogCaptureBeginUtc());
        sessionConfig.setLogCaptureBeginUtcFormat(response.getLogCaptureBeginFormat());
        sessionConfig.setLogCaptureEndUtc(response.getLogCaptureEndUtc());
        sessionConfig.setLogCaptureEndUtcFormat(response.getLogCaptureEndFormat());
        // The returned date is whatever the time response parsed; this method does no conversion
        // of its own.
        return response.getUtc();
    }

    /**
     * Fetches and parses the configuration (incl. files) from the TMS
     * @param properties {@link ChipDnaMobileProperties} for connection configuration
     * @param sessionConfig {@link SessionConfig} for session requirements
     * @param context for creating file locations
     * @param full flag passed to the configuration request
     * @return the time (UTC)
     * @throws TmsUpdateException Failed to receive or parse TMS response
     * @throws ConfigurationException Failed to validate TMS response values
     * @throws ChipDnaMobileException Failed to validate retrieved values
     */
    Date downloadAndParseConfig(ChipDnaMobileProperties properties, SessionConfig sessionConfig, Context context, boolean full)
        throws TmsUpdateException, ConfigurationException, ChipDnaMobileException
    {
        // The full flag is only forwarded to the request body; it does not change how the response
        // is handled here.
        ConfigSection request = new ConfigSection(properties, sessionConfig, full);
        // CompressedResponseReader stores the response in download.tempFile, so the HTTP exchange
        // is complete before parsing starts.
        CompressedResponseReader download = sendTmsRequest(properties, request, new CompressedResponseReader(context));

        XmlPullParserFactory factory;
        try
        {
            factory = XmlPullParserFactory.newInstance();
            // With namespace awareness on, getName and getAttributeName in parseTmsResponse return
            // local names without prefixes.
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            FileInputStream fileInputStream = new FileInputStream(download.tempFile);
            // InputStreamReader without a charset decodes the file with the platform default,
            // UTF-8 on Android.
            parser.setInput(new BufferedReader(new InputStreamReader(fileInputStream)));
            // The return happens inside the try, so the finally block still deletes the temporary
            // file after a successful parse.
            return parseTmsResponse(properties, sessionConfig, parser);
        }
        catch (XmlPullParserException e)
        {
            // Only pull-parser and I/O errors are translated here. TmsUpdateException,
            // ConfigurationException and ChipDnaMobileException raised while applying elements
            // propagate unchanged.
            throw new TmsUpdateException(ChipDnaMobileErrorCode.ErrorParsingResponseXml);
        }
        catch (IOException e)
        {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToReadResponseXml);
        }
        finally
        {
            // Runs on success and on every failure path, so the downloaded temporary file never
            // outlives this call.
            download.deleteTempFile();
        }
    }

    /**
     * Requests file information from the TMS
     * @param properties {@link ChipDnaMobileProperties} for connection configuration
     * @param fileIndexes file index information sent with the request
     * @return the file information returned by the TMS
     * @throws TmsUpdateException Failed to receive or parse TMS response
     */
    ConfigDataHolder requestFileInfo(ChipDnaMobileProperties properties, HashMap<String, ArrayList<Integer>> fileIndexes)
        throws TmsUpdateException
    {
        // The caller's per-name index lists go into the request body; FilesResponseParser then
        // builds the ConfigDataHolder from the reply.
        IpsekFilesSection request = new IpsekFilesSection(properties, fileIndexes);
        FilesResponseParser response = sendTmsRequest(properties, request, new FilesResponseParser());
        // The request carries the caller's per-name index lists, and only the parsed ConfigDataHolder is
        // returned.
        return response.getResult();
    }

    /**
     * Requests property update (including files) information from the TMS
     * @param properties {@link ChipDnaMobileProperties} for connection configuration
     * @param fileIndexes file index information sent with the request
     * @return the update information returned by the TMS
     * @throws TmsUpdateException Failed to receive or parse TMS response
     */
    ConfigDataHolder requestUpdateInfo(ChipDnaMobileProperties properties, HashMap<String, ArrayList<Integer>> fileIndexes)
        throws TmsUpdateException
    {
        // Same shape as requestFileInfo, but a different request body and RawFilesResponseParser
        // produce the ConfigDataHolder.
        IsekRequestBody request = new IsekRequestBody(properties, fileIndexes);
        RawFilesResponseParser response = sendTmsRequest(properties, request, new RawFilesResponseParser());
        return response.getResult();
    }

    /**
     * Reports the file status to the TMS
     * @param properties {@link ChipDnaMobileProperties} for connection configuration
     * @param availableSpaces {@link HashMap} of named flags sent with the request
     * @param appProps {@link ConfigDataHolder}
     * @throws TmsUpdateException Failed to receive or parse TMS response
     */
    void reportFileStatus(ChipDnaMobileProperties properties, HashMap<String, Boolean> availableSpaces, ConfigDataHolder appProps)
        throws TmsUpdateException
    {
        // The constructor takes appProps before availableSpaces, the reverse of this method's
        // parameter order.
        FileResultSection request = new FileResultSection(properties, appProps, availableSpaces);
        // The parsed result is discarded; success only means the transfer finished with HTTP 200
        // and no exception.
        sendTmsRequest(properties, request, new IgnoredResponseParser());
    }

    /**
     * Uploads the specified files
     * @param properties {@link ChipDnaMobileProperties} for connection configuration
     * @param files list of {@link File}s to upload
     * @throws TmsUpdateException Failed to receive or parse TMS response
     */
    void uploadFiles(ChipDnaMobileProperties properties, ArrayList<File> files)
        throws TmsUpdateException
    {
        LogFilesSection request = new LogFilesSection(properties, files);
        // As with the status report, the response object is not used; a normal return means the
        // upload request succeeded at the HTTP level.
        sendTmsRequest(properties, request, new NullResponseParser());
    }

    /**
     * Requests the firmware encryption keys from the TMS
     * @param properties {@link ChipDnaMobileProperties} for connection configuration
     * @param newFirmwareVersion the point of interaction the keys are requested for
     * @return {@link HashMap}&lt;String, String&gt; containing the returned key properties
     * @throws TmsUpdateException Failed to receive or parse TMS response
     */
    HashMap<String, String> requestFirmwareEncryptionKeys(ChipDnaMobileProperties properties, TmsPointOfInteraction newFirmwareVersion)
        throws TmsUpdateException
    {
        Timber.i("Requesting Firmware Encryption Keys");
        FekSection request = new FekSection(properties, newFirmwareVersion);
        // The reply is parsed into a string map, and that map is returned to the caller as is.
        PropertiesResponseParser response = sendTmsRequest(properties, request, new PropertiesResponseParser());
        return response.getProperties();
    }

    /**
     * Parses an xml response from the TMS
     * @param properties {@link ChipDnaMobileProperties} to apply parsed properties against
     * @param sessionConfig The session config
     * @param parser xml reader
     * @return the time as sent from the TMS
     * @throws XmlPullParserException      error parsing xml
     * @throws IOException                 error reading from stream
     * @throws TmsUpdateException          malformed, empty or incomplete response
     * @throws ConfigurationException      missing or malformed configuration
     * @throws ChipDnaMobileException      error setting property values
     */
    private static Date parseTmsResponse(ChipDnaMobileProperties properties, SessionConfig sessionConfig, XmlPullParser parser)
        throws XmlPullParserException, IOException, TmsUpdateException, ConfigurationException, ChipDnaMobileException
    {
        // A freshly set input starts at START_DOCUMENT, so the loop begins before the root
        // element.
        int eventType = parser.getEventType();
        String elementText;
        Hashtable<String, String> attributes = new Hashtable<String, String>();
        // Stays null if no Utc property arrives or if its text fails to parse, and is returned as
        // null in that case.
        Date currentUtc = null;
        // Counts Property elements only, including the Utc one; LastUpdateUtc elements do not
        // count.
        int tmsElementCount = 0;

        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            if (eventType == XmlPullParser.START_DOCUMENT)
            {
                Timber.i("TMS Response Parse - Start document");
            }
            else if (eventType == XmlPullParser.END_DOCUMENT)
            {
                Timber.i("TMS Response Parse - End document");
            }
            else if (eventType == XmlPullParser.START_TAG)
            {
                String name = parser.getName();

                //get the attribute hashtable
                attributes = new Hashtable<String, String>();
                // A fresh table is built per start tag, so attributes never leak from one element
                // to the next; if a name repeats, the later value overwrites the earlier one.
                for (int index = 0; index < parser.getAttributeCount(); index++)
                {
                    attributes.put(parser.getAttributeName(index), parser.getAttributeValue(index));
                }
                // Element names match case-insensitively, but the name attribute key and its Utc
                // value below are compared case-sensitively.
                if (name.equalsIgnoreCase("Property"))
                {
                    try
                    {
                        // nextText returns the element's text ("" for an empty element) and leaves
                        // the parser on the END_TAG. If the element contains child elements it
                        // throws, and that becomes ErrorParsingPropertiesXML.
                        elementText = parser.nextText();
                    }
                    catch (XmlPullParserException ex)
                    {
                        throw new TmsUpdateException(ChipDnaMobileErrorCode.ErrorParsingPropertiesXML);
                    }
                    // Incremented before the Utc test, so a response holding only a Utc property
                    // still passes the empty-set check.
                    tmsElementCount++;
                    if (attributes.containsKey("name") && attributes.get("name").equals("Utc"))
                    {
                        // This is the current UTC date, not something we need to store.
                        try
                        {
                            // Expects 14 digits, year through seconds, read as UTC.
                            // SimpleDateFormat is lenient by default and parses from the start of
                            // the string, so trailing characters are ignored.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            // An unparseable value is swallowed and leaves currentUtc at its
                            // earlier value; a later Utc property overwrites an earlier one.
                            currentUtc = dateFormat.parse(elementText.toString());
                        }
                        catch (ParseException ignored)
                        {
                        }
                    }
                    else
                    {
                        // Every Property other than Utc is applied immediately, so the setters see
                        // values in document order.
                        handleTmsElement(properties, sessionConfig, elementText, attributes);
                    }
                }
                else if (name.equalsIgnoreCase("LastUpdateUtc"))
                {
                    try
                    {
                        elementText = parser.nextText();
                    }
                    catch (XmlPullParserException ex)
                    {
                        throw new TmsUpdateException(ChipDnaMobileErrorCode.ErrorParsingPropertiesXML);
                    }
                    // Stored as the raw text; no date parsing happens here.
                    sessionConfig.setLastConfigUpdateUtc(elementText);
                }

                // Move onto next item after reading the element text
                if (parser.getEventType() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.START_TAG)
                {
                    parser.next();
                }
            }
            // After nextText the parser sits on END_TAG, so this moves past the element just read
            // rather than re-reading it.
            eventType = parser.next();
        }

        // Thrown when no Property element was seen, even if LastUpdateUtc was present.
        if (tmsElementCount == 0)
        {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.EmptyElementSet);
        }

        // These checks run after every element is applied, so TerminalConfiguration may appear
        // anywhere in the response relative to the values that trigger the check.
        if (DeviceIdentifier.isMiura(properties.getPinpadName()))
        {
            if (properties.getTerminalConfiguration() == null)
            {
                throw new ConfigurationException(ConfigurationErrorCode.TerminalConfigurationFormatError);
            }
        }
        // The supported flag may have been set by this same response through handleTmsElement; if
        // so, a decoded PCI P2PE configuration must also have arrived.
        if (properties.isPciP2PESupported())
        {
            if (properties.getPciP2PEConfiguration() == null)
            {
                throw new ConfigurationException(ConfigurationErrorCode.pciP2PEConfigFormatError);
            }
        }
        return currentUtc;
    }

    /**
     * Splits the version attribute and inserts the file under its name with the prefix cut off.
     * Callers pass either a prefix the name was checked to start with, or null to keep the whole
     * name.
     */
    private static void setPrefixedFileProperty(String name,
        String prefixToRemove,
        String version,
        ChipDnaMobileProperties.FileCategory category,
        String elementText,
        ChipDnaMobileProperties properties)
        throws ConfigurationException, ChipDnaMobileException
    {
        // The cut is by length only, so for "MiuraConfig_ABC" with prefix "MiuraConfig_" the file
        // name becomes "ABC".
        String fileName = prefixToRemove != null ? name.substring(prefixToRemove.length()) : name;
        String fileRevision = null;
        String fileAppCrc = null;
        if (version != null)
        {
            // The pipe is escaped because split takes a regex. "7|C0DE" gives revision "7" and CRC
            // "C0DE". "7" gives a null CRC, as does "7|", because split drops trailing empty
            // strings. "" gives revision "".
            String[] versionTextParts = version.split("\\|");
            if (versionTextParts.length > 0)
            {
                fileRevision = versionTextParts[0];
            }
            if (versionTextParts.length > 1)
            {
                fileAppCrc = versionTextParts[1];
            }
        }
        // The pin pad type is read from the same properties object and passed in, so it reflects
        // whatever the object holds at this moment.
        properties.insertFile(fileName, category, elementText, fileRevision, fileAppCrc, properties.getPinPadType());
    }

    /**
     * Variant used for the Datecs files: the name attribute is ignored, and the second
     * pipe-separated part of the version serves as both file name and CRC.
     */
    private static void setVersionedFileProperty(String version, ChipDnaMobileProperties.FileCategory category, String elementText, ChipDnaMobileProperties properties)
        throws ConfigurationException, ChipDnaMobileException
    {
        String fileRevision = null;
        String fileAppCrc = null;
        if (version != null)
        {
            // With version "4|PAYAPP", the file is inserted as "PAYAPP" with revision "4"; with a
            // null version or no pipe, both name and CRC passed on are null.
            String[] versionTextParts = version.split("\\|");
            if (versionTextParts.length > 0)
            {
                fileRevision = versionTextParts[0];
            }
            if (versionTextParts.length > 1)
            {
                fileAppCrc = versionTextParts[1];
            }
        }
        // The second version part is used as the file name as well
        properties.insertFile(fileAppCrc, category, elementText, fileRevision, fileAppCrc, properties.getPinPadType());
    }

    /**
     * Dispatches one Property element by its type and name attributes: file elements go to the
     * file or decoded-configuration branches, and everything else goes to one exact-name setter,
     * with unmatched names only logged.
     */
    private static void handleTmsElement(ChipDnaMobileProperties properties,
        SessionConfig sessionConfig,
        String elementText,
        Hashtable<String, String> attributes)
    throws TmsUpdateException, ConfigurationException, ChipDnaMobileException
    {
        // Missing attributes fall back to "", so a Property without a name matches no branch below
        // and is only logged.
        String name = attributes.containsKey("name") ? attributes.get("name") : "";
        String type = attributes.containsKey("type") ? attributes.get("type") : "";

        // The type test ignores case, so "File" and "FILE" also select the file branches.
        if (type.equalsIgnoreCase("file"))
        {
            String version = attributes.get("version");
            // Only the name and version are logged for files; the file content itself is never
            // written to the log.
            Timber.i("TMS Response Parse - [Start file %s - %s]", name, version == null ? "" : version);

            if (name.startsWith("MiuraConfig_"))
            {
                setPrefixedFileProperty(name, "MiuraConfig_", version, ChipDnaMobileProperties.FileCategory.Configuration, elementText, properties);
            }
            else if (name.startsWith("MiuraCtlsConfig_"))
            {
                setPrefixedFileProperty(name, "MiuraCtlsConfig_", version, ChipDnaMobileProperties.FileCategory.ConfigurationContactless, elementText, properties);
            }
            else if (name.startsWith("MiuraSoftware_"))
            {
                // The stripped name is computed here only for the kernel check below;
                // setPrefixedFileProperty strips it again itself.
                String fileName = name.substring("MiuraSoftware_".length());
                String fileRevision = null;
                if (version != null)
                {
                    String[] versionTextParts = version.split("\\|");
                    if (versionTextParts.length > 0)
                    {
                        fileRevision = versionTextParts[0];
                    }
                }
                setPrefixedFileProperty(name, "MiuraSoftware_", version, ChipDnaMobileProperties.FileCategory.Software, elementText, properties);

                // Only this software file updates the kernel version, using the revision part:
                // version "12|AB" records "12", and a null version records "".
                if (fileName.equals("M000-MPI"))
                {
                    properties.setLastTmsKernelVersion(fileRevision != null ? fileRevision : "");
                }
            }
            else if (name.equals("CAPublicKeys"))
            {
                try
                {
                    // This Base64 decoder signals malformed input with an IOException, which
                    // becomes a format error. The decoded bytes are read as UTF-8 text.
                    byte[] decoded = Base64.decode(elementText);
                    properties.setTerminalCAPublicKeysString(new String(decoded, "UTF-8"));
                }
                catch (IOException e)
                {
                    throw new ConfigurationException(ConfigurationErrorCode.CAPublicKeysFormatError);
                }
            }
            else if (name.startsWith("DatecsConfig_"))
            {
                // Unlike the Miura branches, the name suffix after the prefix is not used for the
                // stored file name; setVersionedFileProperty takes it from the version.
                setVersionedFileProperty(version, ChipDnaMobileProperties.FileCategory.Configuration, elementText, properties);
            }
            else if (name.startsWith("DatecsCtlsConfig_"))
            {
                setVersionedFileProperty(version, ChipDnaMobileProperties.FileCategory.ConfigurationContactless, elementText, properties);
            }
            else if (name.startsWith("DatecsSoftware_"))
            {
                String fileRevision = null;
                if (version != null)
                {
                    String[] versionTextParts = version.split("\\|");
                    if (versionTextParts.length > 0)
                    {
                        fileRevision = versionTextParts[0];
                    }
                }

                setVersionedFileProperty(version, ChipDnaMobileProperties.FileCategory.Software, elementText, properties);

                // Exact match on the full name; the revision part of the version becomes the
                // kernel version, or "" when the version is null.
                if (name.equals("DatecsSoftware_PaymentApplication"))
                {
                    properties.setLastTmsKernelVersion(fileRevision != null ? fileRevision : "");
                }
            }
            else if (name.startsWith("BBPOSSoftware_Firmware"))
            {
                properties.insertSoftwareFile(name, version, elementText);
                String firmwareVersion = "";

                if (name.equals("BBPOSSoftware_Firmware"))
                {
                    firmwareVersion = (version != null) ? version : "";
                    properties.setLastTmsKernelVersion(firmwareVersion);
                }
            }
            else if (name.equals("PinPadDisplayPrompts"))
            {
                // A null prefix keeps the full name, so the file is stored as
                // "PinPadDisplayPrompts" under the configuration category.
                setPrefixedFileProperty(name, null, version, ChipDnaMobileProperties.FileCategory.Configuration, elementText, properties);
            }
            else if (name.equals("TerminalConfiguration"))
            {
                try
                {
                    byte[] decoded = Base64.decode(elementText);
                    // The decoded text is what parseTmsResponse later requires through
                    // getTerminalConfiguration for Miura pin pads.
                    properties.setTerminalConfigurationString(new String(decoded, "UTF-8"));
                }
                catch (IOException e)
                {
                    throw new ConfigurationException(ConfigurationErrorCode.TerminalConfigurationFormatError);
                }
            }
            else if (name.equals("PciP2PEConfig"))
            {
                try
                {
                    byte[] decoded = Base64.decode(elementText);
                    properties.setPciP2PEConfigurationString(new String(decoded, "UTF-8"));
                }
                catch (IOException e)
                {
                    throw new ConfigurationException(ConfigurationErrorCode.pciP2PEConfigFormatError);
                }
            }
            else if (name.equals("XmlEncryptionCertificate"))
            {
                // Stored as received, without the Base64 decoding used by the neighbouring
                // branches. File elements with any other name are logged above and otherwise
                // dropped.
                properties.setXmlEncryptionCertificate(elementText);
            }
        }
        else
        {
            // Names outside knownPropertyNames, such as SoapPassword and OperatorPin, are logged
            // by length only, so their values never reach the log.
            if (knownPropertyNames.contains(name))
            {
                Timber.i("TMS Response Parse - [Start property %s - %s]", name, elementText);
            }
            else
            {
                Timber.i("TMS Response Parse - [Start property %s - length=%d]", name, elementText != null ? elementText.length() : 0);
            }

            // Matching is exact and case-sensitive, each value is passed as its raw string, and a
            // name that matches no branch is ignored after logging.
            if (name.equals("_OutputDebugging"))
            {
                properties.setOutputDebugging(elementText);
            }
            else if (name.equals("_SimulateCommsFailure"))
            {
                properties.setSimulateCommsFailure(elementText);
            }
            else if (name.equals("ApplicationLatestVersion"))
            {
                properties.setApplicationLatestVersion(elementText);
            }
            else if (name.equals("ApplicationGuiLatestVersion"))
            {
                properties.setApplicationGuiLatestVersion(elementText);
            }
            else if (name.equals("ApplicationUpdateUrl"))
            {
                properties.setApplicationUpdateUrl(elementText);
            }
            else if (name.equals("ConstraintChecks"))
            {
                properties.setConstraintChecks(elementText);
            }
            else if (name.equals("DDOL"))
            {
                properties.setDdol(elementText);
            }
            else if (name.equals("FloorLimit"))
            {
                properties.setFloorLimit(elementText);
            }
            else if (name.equals("ForceOnline"))
            {
                properties.setForceOnline(elementText);
            }
            else if (name.equals("IccTacSets"))
            {
                properties.setAidTacSets(elementText);
            }
            else if (name.equals("InternationalDiallingCode"))
            {
                properties.setPhoneNumber(elementText);
            }
            else if (name.equals("MaximumDaysBetweenTmsUpdates"))
            {
                // Goes to the session configuration rather than to properties, like
                // MinimumMinutesBetweenStatusChecks further down.
                sessionConfig.setMaximumDaysBetweenConfigUpdates(elementText);
            }
            else if (name.equals("MaxTargetPercentageUsedInRandomSelection"))
            {
                properties.setMaxRandomTargetPercentage(elementText);
            }
            else if (name.equals("MerchantAccount"))
            {
                properties.setMerchantAccountIdentifiers(elementText);
            }
            else if (name.equals("MerchantCategoryCode"))
            {
                properties.setMerchantCategoryCode(elementText);
            }
            else if (name.equals("MerchantNameAndLocation"))
            {
                properties.setMerchantNameAddress(elementText);
            }
            else if (name.equals("PosEntryModeCode"))
            {
                properties.setPosModeEntryCode(elementText);
            }
            else if (name.equals("ProcessType"))
            {
                properties.setProcessType(elementText);
            }
            else if (name.equals("ReceiptCopyToEmailAddresses"))
            {
                properties.setReceiptRecipients(elementText);
            }
            else if (name.equals("ReceiptCopyToSelf"))
            {
                properties.setReceiptCopyToSelf(elementText);
            }
            else if (name.equals("ReceiptFooter"))
            {
                properties.setReceiptFooter(elementText);
            }
            else if (name.equals("ReceiptHeader"))
            {
                properties.setReceiptHeader(elementText);
            }
            else if (name.equals("ReceiptSourceEmail"))
            {
                properties.setReceiptSourceEmail(elementText);
            }
            else if (name.equals("ReceiptSourceSms"))
            {
                properties.setReceiptSourceSms(elementText);
            }
            else if (name.equals("ServerTimeout"))
            {
                // sendTmsRequest uses its own fixed timeouts and does not read this value.
                properties.setServerTimeout(elementText);
            }
            else if (name.equals("ServerUrl"))
            {
                // sendTmsRequest chooses its endpoint from the live and dev flags and does not
                // read this stored URL.
                properties.setServerUrl(elementText);
            }
            else if (name.equals("SignatureCheckRequired"))
            {
                properties.setSignatureCheckRequired(elementText);
            }
            else if (name.equals("SignatureCaptureSupported"))
            {
                properties.setSignatureCaptureSupported(elementText);
            }
            else if (name.equals("SignatureCheckRequiredWhenNoCvm"))
            {
                properties.setSignatureCheckRequiredWhenNoCvm(elementText);
            }
            else if (name.equals("TargetPercentageUsedInRandomSelection"))
            {
                properties.setRandomTargetPercentage(elementText);
            }
            else if (name.equals("TDOL"))
            {
                properties.setTdol(elementText);
            }
            else if (name.equals("TerminalAdditionalCapabilities"))
            {
                properties.setTerminalAdditionalCapabilities(elementText);
            }
            else if (name.equals("TerminalCapabilities"))
            {
                properties.setTerminalCapabilities(elementText);
            }
            else if (name.equals("TerminalCountryCode"))
            {
                properties.setCountryCode(elementText);
            }
            else if (name.equals("TerminalRiskManagementData"))
            {
                properties.setTerminalRiskManagementData(elementText);
            }
            else if (name.equals("TerminalSerialNumber"))
            {
                properties.setTerminalSerialNumber(elementText);
            }
            else if (name.equals("TerminalType"))
            {
                properties.setTerminalType(elementText);
            }
            else if (name.equals("ThresholdValueUsedInRandomSelection"))
            {
                properties.setRandomThresholdValue(elementText);
            }
            else if (name.equals("TimeOut1"))
            {
                properties.setTimeOut1(elementText);
            }
            else if (name.equals("TimeOut2"))
            {
                properties.setTimeOut2(elementText);
            }
            else if (name.equals("TimeOut3"))
            {
                properties.setTimeOut3(elementText);
            }
            else if (name.equals("TerminalLanguage"))
            {
                properties.setTerminalLanguage(elementText);
            }
            else if (name.equals("TransactionCategoryCode"))
            {
                properties.setTransactionCategoryCode(elementText);
            }
            else if (name.equals("WebMisEmailAddress"))
            {
                properties.setWebMisEmail(elementText);
            }
            else if (name.equals("FullIccRefundsSupported"))
            {
                properties.setFullIccRefundsSupported(elementText);
            }
            else if (name.equals("WebMisUrl"))
            {
                properties.setWebMisUrl(elementText);
            }
            else if (name.equals("PinPadName"))
            {
                // The pin pad name is only checked here, not stored. An empty value throws
                // PinpadNotConfigured and aborts the whole parse, and downloadAndParseConfig still
                // deletes its temporary file.
                if (elementText.length() < 1)
                {
                    throw new TmsUpdateException(ChipDnaMobileErrorCode.PinpadNotConfigured);
                }
            }
            else if (name.equals("PinPadVersion"))
            {
                // Same rule for the version: empty text stops the parse with PinpadNotConfigured.
                if (elementText.length() < 1)
                {
                    throw new TmsUpdateException(ChipDnaMobileErrorCode.PinpadNotConfigured);
                }
            }
            else if (name.equals("OperatorPin"))
            {
                // Not in knownPropertyNames, so only its length appeared in the log line above.
                properties.setOperatorPin(elementText);
            }
            else if (name.equals("LinkedRefundsSupported"))
            {
                properties.setLinkedRefundsSupported(elementText);
            }
            else if (name.equals("StandaloneRefundsSupported"))
            {
                properties.setStandaloneRefundsSupported(elementText);
            }
            else if (name.equals("MinimumMinutesBetweenStatusChecks"))
            {
                sessionConfig.setMinimumMinutesBetweenStatusChecks(elementText);
            }
            else if (name.equals("NoCvmRefundsSupported"))
            {
                properties.setNoCvmRefundsSupported(elementText);
            }
            else if (name.equals("RefundSignatureCheckRequired"))
            {
                properties.setRefundSignatureCheck(elementText);
            }
            else if (name.equals("OperatorPinRequiredVerification"))
            {
                properties.setOperatorPinRequiredForVerification(elementText);
            }
            else if (name.equals("OperatorPinRequiredRefunds"))
            {
                properties.setOperatorPinRequiredForRefunds(elementText);
            }
            else if (name.equals("CashSupported"))
            {
                properties.setCashSupported(elementText);
            }
            else if (name.equals("ChequeSupported"))
            {
                properties.setChequeSupported(elementText);
            }
            else if (name.equals("SoapUsername"))
            {
                properties.setSoapUsername(elementText);
            }
            else if (name.equals("SoapPassword"))
            {
                // Like OperatorPin, logged by length only before being stored.
                properties.setSoapPassword(elementText);
            }
            else if (name.equals("OfflineSupport"))
            {
                properties.setOfflineProcessingSupported(elementText);
            }
            else if (name.equals("FloorLimits"))
            {
                properties.setFloorLimits(elementText);
            }
            else if (name.equals("OfflineTransactionVolumeLimits"))
            {
                properties.setOfflineTransactionVolumeLimits(elementText);
            }
            else if (name.equals("OfflineRequestRetryMaximumTimeInterval"))
            {
                properties.setOfflineStorageLimit(elementText);
            }
            else if (name.equals("OfflineRequestRetryMinimumTimeInterval"))
            {
                properties.setOfflineRequestRetryMinimumTimeInterval(elementText);
            }
            else if (name.equals("OfflineAuthsSupported"))
            {
                properties.setOfflineAuthsSupported(elementText);
            }
            else if (name.equals("ForcedAcceptanceSupported"))
            {
                properties.setForcedAcceptanceSupported(elementText);
            }
            else if (name.equals("MaximumAmount"))
            {
                properties.setMaximumAmount(elementText);
            }
            else if (name.equals("MinimumAmount"))
            {
                properties.setMinimumAmount(elementText);
            }
            else if (name.equals("CardDataInputCapability"))
            {
                properties.setCardDataInputCapability(elementText);
            }
            else if (name.equals("MagstripeAccountTypesSupported"))
            {
                properties.setMagstripeAccountTypesSupported(elementText);
            }
            else if (name.equals("PartialApprovalsSupported"))
            {
                properties.setPartialApprovalsSupported(elementText);
            }
            else if (name.equals("PartialApprovalsCompletionSupport"))
            {
                properties.setPartialApprovalsCompletionSupport(elementText);
            }
            else if (name.equals("BinRangeWhitelistSupported"))
            {
                properties.setBinRangeWhitelistSupported(elementText);
            }
            else if (name.equals("PinPadConnectionTimeout"))
            {
                properties.setPinPadConnectionTimeoutString(elementText);
            }
            else if (name.equals("MerchantAccounts"))
            {
                properties.setMerchantAccounts(elementText);
            }
            else if (name.equals("TestReceiptSelectorOverride"))
            {
                properties.setTestReceiptSelectorOverride(elementText);
            }
            else if (name.equals("TippingSupported"))
            {
                properties.setTippingSupported(elementText);
            }
            else if (name.equals("RkiKeyIsAvailable"))
            {
                properties.setRkiKeyAvailable(elementText);
            }
            else if (name.equals("TippingSupported"))
            {
                properties.setTippingSupported(elementText);
            }
            else if (name.equals("UsCommonDebitSelectionMode"))
            {
                properties.setUsCommonDebitMode(elementText);
            }
            else if (name.equals("SaleAmountConfirmationRequired"))
            {
                properties.setSaleAmountConfirmationRequired(elementText);
            }
            else if (name.equals("RefundAmountConfirmationRequired"))
            {
                properties.setRefundAmountConfirmationRequired(elementText);
            }
            else if (name.equals("DeferredAuthsSupported"))
            {
                properties.setDeferredAuthsSupported(elementText);
            }
            else if (name.equals("DeferredAuthRequestPeriod"))
            {
                properties.setDeferredAuthRequestPeriod(elementText);
            }
            else if (name.equals("DeferredAuthDeclineRetryPeriod"))
            {
                properties.setDeferredAuthDeclineRetryPeriod(elementText);
            }
            else if (name.equals("MobilePos"))
            {
                properties.setMobilePos(elementText);
            }
            else if (name.equals("RequestQueueMaximumTimeInterval"))
            {
                properties.setRequestQueueMaximumTimeInterval(elementText);
            }
            else if (name.equals("RequestQueueMinimumTimeInterval"))
            {
                properties.setRequestQueueMinimumTimeInterval(elementText);
            }
            else if (name.equals("RequestQueueRandomTimeInterval"))
            {
                properties.setRequestQueueRandomTimeInterval(elementText);
            }
            else if (name.equals("OperationHeadTimeout"))
            {
                properties.setOperationHeadTimeout(elementText);
            }
            else if (name.equals("OperationPostTimeout"))
            {
                properties.setOperationPostTimeout(elementText);
            }
            else if (name.equals("OperationPollTimeout"))
            {
                properties.setTransferModePullIntervalTimeout(elementText);
            }
            else if (name.equals("PciP2PESupported"))
            {
                // Sets the flag that parseTmsResponse checks after the loop, which then requires a
                // PciP2PEConfig file element in the same response.
                properties.setPciP2PESupported(elementText);
            }
            else if (name.equals("PaymentPlatformStatusInterval"))
            {
                properties.setPaymentPlatformStatusInterval(elementText);
            }
            else if (name.equals("RegisterMaintenanceSettings"))
            {
                properties.setRegisterMaintenanceSettings(elementText);
            }
            else if (name.equals("ManualCardDataInputCapability"))
            {
                properties.setManualCardDataInputCapability(elementText);
            }
            else if (name.equals("LogFileStoreCountLimit"))
            {
                properties.setLogFileStoreCountLimit(elementText);
            }
            else if (name.equals("PanKeyEntrySupported"))
            {
                properties.setPanKeyEntrySupported(elementText);
            }
            else if (name.equals("AutoConfirmSupported"))
            {
                properties.setAutoConfirmSupported(elementText);
            }
            else if (name.equals("TerminalCurrency"))
            {
                properties.setConfigurationCurrency(elementText);
            }
            else if (name.equals("AccountVerificationCvmRequired"))
            {
                properties.setAccountVerificationCvmRequired(elementText);
            }
            else if (name.equals("AccountVerificationSignatureCheckRequired"))
            {
                properties.setAccountVerificationSignatureCheckRequired(elementText);
            }
            else if (name.equals("PreAuthsSupported"))
            {
                properties.setPreAuthsSupported(elementText);
            }
            else if (name.equals("DelayOnlineProcessingSupported"))
            {
                // Last recognised name; any later or unknown name reaching here has already been
                // logged and is otherwise ignored.
                properties.setDelayOnlineProcessingSupported(elementText);
            }
        }
    }
}
