package com.tellalix;

import com.tellalix.internal.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Request object to be used with ProcessRequest
 */
public class Request
{
    /**
     * The amount fields are strings and are sent unchanged. Their unit, minor or major, is carried
     * separately by the AmountUnit fields.
     */
    private String m_3DSecureDirectoryServerTransactionId;
    /**
     * Enum fields use Empty or Unknown as their unset value, and the XML writer omits elements
     * that are still at that value.
     */
    private ThreeDSecureCardHolderEnrolled m_3DSecureCardHolderEnrolled = ThreeDSecureCardHolderEnrolled.Empty;
    private String m_3DSecureECI = null;
    private String m_3DSecureIAV = null;
    private String m_3DSecureIAVAlgorithm = null;
    private IAVFormat m_3DSecureIAVFormat = IAVFormat.Base64;
    private String m_3DSecureServerTransactionId;
    private ThreeDSecureTransactionStatus m_3DSecureTransactionStatus = ThreeDSecureTransactionStatus.Empty;
    private String m_3DSecureVersion;
    private String m_3DSecureXID = null;
    private XIDFormat m_3DSecureXIDFormat = XIDFormat.Ascii;
	private CredentialOnFile m_credentialOnFile;
    private String m_address = null;
    private String m_amount = null;
    private String m_amountOther = null;
    private String m_amountOtherTransactionFee = null;
    private String m_amountTip = null;
    private AmountUnit m_amountUnit = AmountUnit.Minor;
    private AmountType m_amountType = AmountType.Unknown;
    private String m_authCode = null;
    private boolean m_autoConfirm = false;
    private boolean m_allowMultipleConfirms = true;
    private String m_batchReference = null;
    private String m_cardEaseReference = null;
    private String m_transactionId = null;
    private HashMap<String, String> m_merchantDefinedFields = null;
    private PurchaseLevel2Data m_purchaseLevel2Data = null;
    private BillingInformation m_billingInformation = null;
    /**
     * This is the default protocol version, written as the version attribute unless it was set to
     * null.
     */
    private String m_cardEaseXMLVersion = "1.5.0"; 
    private String m_cardHash = null;
    private Address m_cardHolderAddress = new Address();
    private List<EmailAddress> m_cardHolderEmailAddresses = new ArrayList<EmailAddress>();
    private Name m_cardHolderName = new Name();
    private List<PhoneNumber> m_cardHolderPhoneNumbers = new ArrayList<PhoneNumber>();
    private String m_cardReference = null;
    private boolean m_contactless = false;
    private String m_csc = null;
    private String m_currencyCode = null;
    private DCC m_dcc = new DCC();
    private Address m_deliveryAddress = new Address();
    private List<EmailAddress> m_deliveryEmailAddresses = new ArrayList<EmailAddress>();
    private Name m_deliveryName = new Name();
    private List<PhoneNumber> m_deliveryPhoneNumbers = new ArrayList<PhoneNumber>();
    private String m_expiryDate = null;
    private String m_expiryDateFormat = "yyMM";
    private List<ExtendedProperty> m_extendedProperties = new ArrayList<ExtendedProperty>();
    private List<FeatureToken> m_featureTokens = new ArrayList<FeatureToken>();
    private boolean m_iccFallback = false;
    private List<ICCTag> m_iccTags = new ArrayList<ICCTag>();
    private String m_iccType = "EMV";
    private Address m_invoiceAddress = new Address();
    private List<EmailAddress> m_invoiceEmailAddresses = new ArrayList<EmailAddress>();
    private Name m_invoiceName = new Name();
    private List<PhoneNumber> m_invoicePhoneNumbers = new ArrayList<PhoneNumber>();
    private String m_issueNumber = null;
    private String m_machineReference = null;
    private String m_manualType = "cnp";
    private String m_offlineDateTime = null;
    private String m_offlineDateTimeFormat = "ddMMyy HHmmss";
    private String m_originatingIPAddress = null;
    private String m_pan = null;
    private List<Product> m_products = new ArrayList<Product>();
    private String m_recurringActionDate = null;
    private String m_recurringActionDateFormat = null;
    private String m_recurringFinalAmount = null;
    private AmountUnit m_recurringFinalAmountUnit = AmountUnit.Minor;
    private String m_recurringFinalDate = null;
    private String m_recurringFinalDateFormat = null;
    private String m_recurringInitialAmount = null;
    private AmountUnit m_recurringInitialAmountUnit = AmountUnit.Minor;
    private String m_recurringInitialDate = null;
    private String m_recurringInitialDateFormat = null;
    private String m_recurringRegularAmount = null;
    private AmountUnit m_recurringRegularAmountUnit = AmountUnit.Minor;
    private String m_recurringRegularEndDate = null;
    private String m_recurringRegularEndDateFormat = null;
    private Frequency m_recurringRegularFrequency = Frequency.Empty;
    private FrequencyRounding m_recurringRegularFrequencyRounding = FrequencyRounding.Down;
    /**
     * Zero means no maximum is sent.
     */
    private int m_recurringRegularMaximumPayments = 0;
    private String m_recurringRegularStartDate = null;
    private String m_recurringRegularStartDateFormat = null;
    /**
     * Auth is the default request type, so a request whose type is never set is sent as Auth.
     */
    private RequestType m_requestType = RequestType.Auth;
    private String m_softwareName = null;
    private String m_softwareVersion = null;
    private String m_startDate = null;
    private String m_startDateFormat = "yyMM";
    private String m_subType = null;
    private String m_terminalID = null;
    private String m_track1 = null;
    private String m_track2 = null;
    private String m_track3 = null;
    private String m_transactionKey = null;
    private String m_userReference = null;
    private VoiceReferralResult m_voiceReferralResult = VoiceReferralResult.Empty;
    private VoidReason m_voidReason = VoidReason.Empty;
    private String m_zipCode = null;
    private PointOfInteraction m_pointOfInteraction = null;
    private String m_apiKey = null;
    private String m_posGuid = null;
    private String m_applicationId = null;
    private String m_encryptedPanKeyEntryData = null;
	private boolean m_omniSale = false;

    /**
     * Gets the CredentialOnFile
     * @return CredentialOnFile
     */
    public CredentialOnFile getCredentialOnFile()
    {
        return m_credentialOnFile;
    }

    /**
     * Sets the CredentialOnFile
     * @param credentialOnFile
     */
    public void setCredentialOnFile(CredentialOnFile credentialOnFile)
    {
        m_credentialOnFile = credentialOnFile;
    }

	/**
	 * Gets whether an OmniSale transaction is requested
	 * @return boolean
	 */
	public boolean getOmniSale()
	{
		return m_omniSale;
	}
	
	/**
	 * Request OmniSale transaction
	 * @param omniSale
	 */
	public void setOmniSale(boolean omniSale)
	{
		m_omniSale = omniSale;
	}
	
    /** 
     * Add the cardholder's email/online address
     * @param emailAddress Email address information  
     */
    public void addCardHolderEmailAddress(EmailAddress emailAddress)
    {
        // The list may be null after a setter call with null, so it is recreated before adding.
        if (m_cardHolderEmailAddresses == null) {
            m_cardHolderEmailAddresses = new ArrayList<EmailAddress>();
        }
        m_cardHolderEmailAddresses.add(emailAddress);
    }

    /** 
     * Add the cardholder's phone number
     * @param phoneNumber Phone number information 
     */
    public void addCardHolderPhoneNumber(PhoneNumber phoneNumber)
    {
        if (m_cardHolderPhoneNumbers == null) {
            m_cardHolderPhoneNumbers = new ArrayList<PhoneNumber>();
        }
        m_cardHolderPhoneNumbers.add(phoneNumber);
    }

    /** 
     * Add the delivery email/online address
     * @param emailAddress Email address information  
     */
    public void addDeliveryEmailAddress(EmailAddress emailAddress)
    {
        if (m_deliveryEmailAddresses == null) {
            m_deliveryEmailAddresses = new ArrayList<EmailAddress>();
        }
        m_deliveryEmailAddresses.add(emailAddress);
    }

    /** 
     * Add the delivery phone number
     * @param phoneNumber Phone number information 
     */
    public void addDeliveryPhoneNumber(PhoneNumber phoneNumber)
    {
        if (m_deliveryPhoneNumbers == null) {
            m_deliveryPhoneNumbers = new ArrayList<PhoneNumber>();
        }
        m_deliveryPhoneNumbers.add(phoneNumber);
    }

    /** 
     * Add an extended property
     * @param extendedProperty Extended property  
     */
    public void addExtendedProperty(ExtendedProperty extendedProperty)
    {
        if (m_extendedProperties == null) {
            m_extendedProperties = new ArrayList<ExtendedProperty>();
        }
        m_extendedProperties.add(extendedProperty);
    }

    /** 
     * Add a feature token
     * @param featureToken Feature token  
     */
    public void addFeatureToken(FeatureToken featureToken)
    {
        if (m_featureTokens == null) {
            m_featureTokens = new ArrayList<FeatureToken>();
        }
        m_featureTokens.add(featureToken);
    }

    /** 
     * Add an ICC tag
     * @param tag ICC tag 
     */
    public void addICCTag(ICCTag tag)
    {
        if (m_iccTags == null) {
            m_iccTags = new ArrayList<ICCTag>();
        }
        m_iccTags.add(tag);
    }

    /** 
     * Add the invoice email/online address
     * @param emailAddress Email address information  
     */
    public void addInvoiceEmailAddress(EmailAddress emailAddress)
    {
        if (m_invoiceEmailAddresses == null) {
            m_invoiceEmailAddresses = new ArrayList<EmailAddress>();
        }
        m_invoiceEmailAddresses.add(emailAddress);
    }

    /** 
     * Add the invoice phone number
     * @param phoneNumber Phone number information 
     */
    public void addInvoicePhoneNumber(PhoneNumber phoneNumber)
    {
        if (m_invoicePhoneNumbers == null) {
            m_invoicePhoneNumbers = new ArrayList<PhoneNumber>();
        }
        m_invoicePhoneNumbers.add(phoneNumber);
    }

    /** 
     * Add product information
     * @param product Product information  
     */
    public void addProduct(Product product)
    {
        if (m_products == null) {
            m_products = new ArrayList<Product>();
        }
        m_products.add(product);
    }

    /**
     * Generate the Recurring part of the request XML
     * @param writer XMLWriter
     * @throws IOException
     */
    private void generateRecurringXml(XMLWriter writer)
            throws IOException
    {
        // The Recurring element is left out entirely only when every recurring value is at its
        // default. The unit and rounding fields are not checked, so setting only those produces no
        // Recurring element.
        if (m_recurringActionDate == null &&
            m_recurringActionDateFormat == null &&
            m_recurringFinalAmount == null &&
            m_recurringFinalDate == null &&
            m_recurringFinalDateFormat == null &&
            m_recurringInitialAmount == null &&
            m_recurringInitialDate == null &&
            m_recurringInitialDateFormat == null &&
            m_recurringRegularAmount == null &&
            m_recurringRegularEndDate == null &&
            m_recurringRegularEndDateFormat == null &&
            m_recurringRegularFrequency == Frequency.Empty &&
            m_recurringRegularMaximumPayments == 0 &&
            m_recurringRegularStartDate == null &&
            m_recurringRegularStartDateFormat == null)
        {
            return;
        }

        // Child order is fixed: ActionDate, Initial, Regular, Final. Each child appears only if
        // one of its own fields is set.
        writer.writeStartElement("Recurring");
        // ActionDate is written when either the date or its format is set, so a format passed
        // without a date still produces the element.
        if (m_recurringActionDate != null || m_recurringActionDateFormat != null)
        {
            writer.writeStartElement("ActionDate");
            writer.writeAttributeString("format", m_recurringActionDateFormat);
            writer.writeString(m_recurringActionDate);
            writer.writeEndElement();
        }
        // Initial is opened if any of its three fields is set. It can end up empty, for example
        // when only the date is set without a format.
        if (m_recurringInitialAmount != null || m_recurringInitialDate != null || m_recurringInitialDateFormat != null)
        {
            writer.writeStartElement("Initial");
            if (m_recurringInitialAmount != null)
            {
            	writer.writeStartElement("Amount");
            	writer.writeAttributeString("unit", m_recurringInitialAmountUnit.toString());
            	writer.writeString(m_recurringInitialAmount);
            	writer.writeEndElement();
            }
            // Date needs both the value and its format. A date with no format is dropped here,
            // though it still causes the Initial element to be opened.
            if (m_recurringInitialDate != null && m_recurringInitialDateFormat != null)
            {
                writer.writeStartElement("Date");
                writer.writeAttributeString("format", m_recurringInitialDateFormat);
                writer.writeString(m_recurringInitialDate);
                writer.writeEndElement();
            }
            writer.writeEndElement();
        }
        if (m_recurringRegularAmount != null ||
            m_recurringRegularEndDate != null ||
            m_recurringRegularEndDateFormat != null ||
            m_recurringRegularFrequency != Frequency.Empty ||
            m_recurringRegularMaximumPayments != 0 ||
            m_recurringRegularStartDate != null ||
            m_recurringRegularStartDateFormat != null)
        {
            writer.writeStartElement("Regular");
            if (m_recurringRegularAmount != null)
            {
                writer.writeStartElement("Amount");
                writer.writeAttributeString("unit", m_recurringRegularAmountUnit.toString());
                writer.writeString(m_recurringRegularAmount);
                writer.writeEndElement();
            }
            // Like Initial Date, EndDate is written only when both the date and its format are
            // present.
            if (m_recurringRegularEndDate != null
                && m_recurringRegularEndDateFormat != null)
            {
                writer.writeStartElement("EndDate");
                writer.writeAttributeString("format", m_recurringRegularEndDateFormat);
                writer.writeString(m_recurringRegularEndDate);
                writer.writeEndElement();
            }
            // Frequency.Empty is the unset value. Rounding is written only as an attribute of
            // Frequency and has no effect without it.
            if (m_recurringRegularFrequency != Frequency.Empty)
            {
            	writer.writeStartElement("Frequency");
                writer.writeAttributeString("rounding", m_recurringRegularFrequencyRounding.toString());
            	writer.writeString(m_recurringRegularFrequency.toString());
            	writer.writeEndElement();
            }

            // Zero means unset, so a limit of zero payments cannot be sent. Any non-zero value,
            // including a negative one, is written as is.
            if (m_recurringRegularMaximumPayments != 0)
            {
                writer.writeElementString("MaximumPayments", Integer.toString(m_recurringRegularMaximumPayments));
            }
            // StartDate needs both the value and its format.
            if (m_recurringRegularStartDate != null
                    && m_recurringRegularStartDateFormat != null)
            {
                writer.writeStartElement("StartDate");
                writer.writeAttributeString("format", m_recurringRegularStartDateFormat);
                writer.writeString(m_recurringRegularStartDate);
                writer.writeEndElement();
            }
            writer.writeEndElement();
        }
        // Final follows the same rules as Initial: opened if any field is set, and its Date is
        // written only with a format.
        if (m_recurringFinalAmount != null || m_recurringFinalDate != null || m_recurringFinalDateFormat != null)
        {
            writer.writeStartElement("Final");
            if (m_recurringFinalAmount != null)
            {
            	writer.writeStartElement("Amount");
            	writer.writeAttributeString("unit", m_recurringFinalAmountUnit.toString());
                writer.writeString(m_recurringFinalAmount);
            	writer.writeEndElement();
            }
            if (m_recurringFinalDate != null
                && m_recurringFinalDateFormat != null)
            {
            	writer.writeStartElement("Date");
            	writer.writeAttributeString("format", m_recurringFinalDateFormat);
                writer.writeString(m_recurringFinalDate);
            	writer.writeEndElement();
            }
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    /**
     * Generate the request XML
     * @param writer The writer object
     * @throws CardEaseXMLRequestException Indicates that there was some issue with the XML
     */
	protected void generateRequestXml(XMLWriter writer)
            throws CardEaseXMLRequestException
    {
        try
        {
            // Elements are written in a fixed order: TransactionDetails, TerminalDetails, then
            // CardDetails and CredentialOnFile, all inside Request. Moving a block changes the
            // document layout.
            writer.writeStartDocument(true);
            writer.writeStartElement("Request");
            writer.writeAttributeString("type", "CardEaseXML");
            // When the version is null the attribute is omitted rather than written empty.
            if (m_cardEaseXMLVersion != null)
            {
                writer.writeAttributeString("version", m_cardEaseXMLVersion);
            }
            writer.writeStartElement("TransactionDetails");
            writer.writeStartElement("MessageType");
            // Attributes of MessageType must be written before writeString, which supplies the
            // element text.
            if (m_autoConfirm) {
                writer.writeAttributeString("autoconfirm", "true");
            }
			
            if (m_omniSale) {
                writer.writeAttributeString("omniSale", "true");
            }		
			
            // The autoconfirm="false" attribute is written only for DeferredAuth and Offline. It
            // cannot clash with the attribute written above, because it needs autoconfirm to be
            // false. For other request types a false value is not written.
            if ((m_requestType == RequestType.DeferredAuth || m_requestType == RequestType.Offline) && !m_autoConfirm) {
                writer.writeAttributeString("autoconfirm", "false");
            }
            // The attribute is written only for Conf requests and only when multiple confirms are
            // turned off. The default of true leaves it out.
            if (m_requestType == RequestType.Conf && !m_allowMultipleConfirms) {
                writer.writeAttributeString("allowMultipleConfirm", "false");
            }			
            if (m_subType != null) {
                writer.writeAttributeString("subtype", m_subType);
            }
            writer.writeString(m_requestType.toString());
            writer.writeEndElement();
            // OfflineDateTime is written whenever it is set, for any request type. The format
            // attribute defaults to "ddMMyy HHmmss" and is left out only when the format was set
            // to null.
            if (m_offlineDateTime != null)
            {
                writer.writeStartElement("OfflineDateTime");
                if (m_offlineDateTimeFormat != null)
                {
                    writer.writeAttributeString("format", m_offlineDateTimeFormat);
                }
                writer.writeString(m_offlineDateTime);
                writer.writeEndElement();
            }
            // Recurring data goes inside TransactionDetails, directly after MessageType and
            // OfflineDateTime.
            generateRecurringXml(writer);
            if (m_originatingIPAddress != null)
            {
                writer.writeElementString("OriginatingIP", m_originatingIPAddress);
            }
            if (m_userReference != null) {
                writer.writeElementString("Reference", m_userReference);
            }
            // Delivery is written only when at least one of its address, email, name or phone
            // parts has content. Null lists and null objects count as empty.
            if ((m_deliveryAddress != null && !m_deliveryAddress.isEmpty()) ||
            		(m_deliveryEmailAddresses != null && m_deliveryEmailAddresses.size() != 0) ||
            		(m_deliveryName != null && !m_deliveryName.isEmpty()) ||
            		(m_deliveryPhoneNumbers != null && m_deliveryPhoneNumbers.size() != 0))
            {
	            writer.writeStartElement("Delivery");
            
	            // Recipient and Line ids are 1-based list positions, so the first line has id "1".
	            if (m_deliveryAddress != null && !m_deliveryAddress.isEmpty())
	            {
	                writer.writeStartElement("Address");
	                writer.writeAttributeString("format", "standard");

	                if (m_deliveryAddress.getRecipient() != null)
	                {
	                	List<String> addressItem = m_deliveryAddress.getRecipient();
	            		for(int addrIndex = 0; addrIndex < addressItem.size(); addrIndex++)
	            		{
	                        writer.writeStartElement("Recipient");
	                        writer.writeAttributeString("id", Integer.toString(addrIndex+1));
	                        writer.writeString(addressItem.get(addrIndex).toString());
	                        writer.writeEndElement();
	            		}
	                }
	                if (m_deliveryAddress.getLines() != null)
	                {
	                	List<String> addressItem = m_deliveryAddress.getLines();
	            		for(int addrIndex = 0; addrIndex < addressItem.size(); addrIndex++)
	            		{
	                        writer.writeStartElement("Line");
	                        writer.writeAttributeString("id", Integer.toString(addrIndex+1));
	                        writer.writeString(addressItem.get(addrIndex).toString());
	                        writer.writeEndElement();
	            		}
	                }
	                if (m_deliveryAddress.getCity() != null)
	                {
	                    writer.writeElementString("City", m_deliveryAddress.getCity());
	                }
	                if (m_deliveryAddress.getState() != null)
	                {
	                    writer.writeElementString("State", m_deliveryAddress.getState());
	                }
	                if (m_deliveryAddress.getZipCode() != null)
	                {
	                    writer.writeElementString("ZipCode", m_deliveryAddress.getZipCode());
	                }
	                if (m_deliveryAddress.getCountry() != null)
	                    writer.writeElementString("Country", m_deliveryAddress.getCountry());
	                writer.writeEndElement();
	            }
	            // Contact groups email addresses, name and phone numbers. It is omitted when all
	            // three are empty.
	            if ((m_deliveryEmailAddresses != null && m_deliveryEmailAddresses.size() != 0) ||
	            		(m_deliveryName != null && !m_deliveryName.isEmpty()) ||
	            		(m_deliveryPhoneNumbers != null && m_deliveryPhoneNumbers.size() != 0))
	            {
	            	writer.writeStartElement("Contact");
	            	
	            	if (m_deliveryEmailAddresses != null &&  m_deliveryEmailAddresses.size() != 0)
		            {
		            	writer.writeStartElement("EmailAddressList");
		
		                for (int emailIndex = 0; emailIndex < m_deliveryEmailAddresses.size(); emailIndex++)
		                {
		                    EmailAddress emailAddress = m_deliveryEmailAddresses.get(emailIndex);
		                    writer.writeStartElement("EmailAddress");
		                    writer.writeAttributeString("id", Integer.toString(emailIndex + 1));
		                    // getType() is dereferenced without a check, so each email address
		                    // must carry a type.
		                    writer.writeAttributeString("type", emailAddress.getType().toString());
		                    writer.writeString(emailAddress.getAddress());
		                    writer.writeEndElement();
		                }

		                writer.writeEndElement();
		            }
	            	if (m_deliveryName != null && !m_deliveryName.isEmpty())
	            	{
	            		writer.writeStartElement("Name");
	
	                    if (m_deliveryName.getTitle() != null) {
	                        writer.writeElementString("Title", m_deliveryName.getTitle());
	                    }
	                    if (m_deliveryName.getFirstName() != null) {
	                        writer.writeElementString("FirstName", m_deliveryName.getFirstName());
	                    }
	                    if (m_deliveryName.getInitials() != null) {
	                        writer.writeElementString("Initials", m_deliveryName.getInitials());
	                    }
	                    if (m_deliveryName.getLastName() != null) {
	                        writer.writeElementString("LastName", m_deliveryName.getLastName());
	                    }
	                    writer.writeEndElement();
	            	}
	            	if (m_deliveryPhoneNumbers != null && m_deliveryPhoneNumbers.size() != 0)
		            {
		            	writer.writeStartElement("PhoneNumberList");
		
		                for (int phoneIndex = 0; phoneIndex < m_deliveryPhoneNumbers.size(); phoneIndex++)
		                {
		                    PhoneNumber phoneNumber = m_deliveryPhoneNumbers.get(phoneIndex);
		                    writer.writeStartElement("PhoneNumber");
		                    writer.writeAttributeString("id", Integer.toString(phoneIndex + 1));
		                    // Each phone number must carry a type, as getType() is dereferenced
		                    // without a check.
		                    writer.writeAttributeString("type", phoneNumber.getType().toString());
		                    writer.writeString(phoneNumber.getNumber());
		                    writer.writeEndElement();
		                }

		                writer.writeEndElement();
		            }
	            	
	            	writer.writeEndElement();
	            }
	
	            writer.writeEndElement();
            }
            // Extended properties use the property name as their id, not a position, so names are
            // expected to differ.
            if (m_extendedProperties != null && m_extendedProperties.size() != 0)
            {
            	writer.writeStartElement("ExtendedPropertyList");
            	
                for(ExtendedProperty extendedProperty : m_extendedProperties)
                {
                    writer.writeStartElement("ExtendedProperty");
                    writer.writeAttributeString("id", extendedProperty.getName());
                    writer.writeString(extendedProperty.getValue());
                    writer.writeEndElement();
                }

            	writer.writeEndElement();
            }
            
            // A null map and an empty map both produce no MerchantDefinedFields element.
            if (m_merchantDefinedFields != null)
            {
                if (m_merchantDefinedFields.size() > 0)
                {
            		writer.writeStartElement("MerchantDefinedFields");
            		
	                // HashMap iteration order is unspecified, so the order of Field elements can
	                // vary between runs. Only the id attribute identifies each field.
	                for (String key : m_merchantDefinedFields.keySet())
	                {
	                	// Entries with null values are skipped. The key is translated to its XML
	                	// id through MerchantDefinedFieldsKeys rather than written as is.
	                	if (m_merchantDefinedFields.get(key) != null) {
		                    writer.writeStartElement("Field");
		                    writer.writeAttributeString("id", MerchantDefinedFieldsKeys.getXmlId(key));
		                    writer.writeString(m_merchantDefinedFields.get(key));
		                    writer.writeEndElement();
	                	}
	                }
	                
	                writer.writeEndElement();
                }
            }
            // Invoice follows the same content rules as Delivery: written only if some part is
            // non-empty, with 1-based ids.
            if ((m_invoiceAddress != null && !m_invoiceAddress.isEmpty()) ||
            		(m_invoiceEmailAddresses != null && m_invoiceEmailAddresses.size() != 0) ||
            		(m_invoiceName != null && !m_invoiceName.isEmpty()) ||
            		(m_invoicePhoneNumbers != null && m_invoicePhoneNumbers.size() != 0))
            {
	            writer.writeStartElement("Invoice");
	            	
	            if (m_invoiceAddress != null && !m_invoiceAddress.isEmpty())
	            {
	                writer.writeStartElement("Address");
	                writer.writeAttributeString("format", "standard");

	                if (m_invoiceAddress.getRecipient() != null)
	                {
	                	List<String> addressItem = m_invoiceAddress.getRecipient();
	            		for(int i = 0; i < addressItem.size(); i++)
	            		{
	                        writer.writeStartElement("Recipient");
	                        writer.writeAttributeString("id", Integer.toString(i+1));
	                        writer.writeString(addressItem.get(i).toString());
	                        writer.writeEndElement();
	            		}
	                }
	                if (m_invoiceAddress.getLines() != null)
	                {
	                	List<String> addressItem = m_invoiceAddress.getLines();
	            		for(int i = 0; i < addressItem.size(); i++)
	            		{
	                        writer.writeStartElement("Line");
	                        writer.writeAttributeString("id", Integer.toString(i+1));
	                        writer.writeString(addressItem.get(i).toString());
	                        writer.writeEndElement();
	            		}
	                }
	                if (m_invoiceAddress.getCity() != null)
	                {
	                    writer.writeElementString("City", m_invoiceAddress.getCity());
	                }
	                if (m_invoiceAddress.getState() != null)
	                {
	                    writer.writeElementString("State", m_invoiceAddress.getState());
	                }
	                if (m_invoiceAddress.getZipCode() != null)
	                {
	                    writer.writeElementString("ZipCode", m_invoiceAddress.getZipCode());
	                }
	                if (m_invoiceAddress.getCountry() != null)
	                    writer.writeElementString("Country", m_invoiceAddress.getCountry());
	                writer.writeEndElement();
	            }
	            if ((m_invoiceEmailAddresses != null && m_invoiceEmailAddresses.size() != 0) ||
	            		(m_invoiceName != null && !m_invoiceName.isEmpty()) ||
	            		(m_invoicePhoneNumbers != null && m_invoicePhoneNumbers.size() != 0))
	            {
	            	writer.writeStartElement("Contact");
	            	
	            	if (m_invoiceEmailAddresses != null &&  m_invoiceEmailAddresses.size() != 0)
		            {
		            	writer.writeStartElement("EmailAddressList");
		
		                for (int i = 0; i < m_invoiceEmailAddresses.size(); i++)
		                {
		                    EmailAddress emailAddress = m_invoiceEmailAddresses.get(i);
		                    writer.writeStartElement("EmailAddress");
		                    writer.writeAttributeString("id", Integer.toString(i + 1));
		                    writer.writeAttributeString("type", emailAddress.getType().toString());
		                    writer.writeString(emailAddress.getAddress());
		                    writer.writeEndElement();
		                }

		                writer.writeEndElement();
		            }
	            	if (m_invoiceName != null && !m_invoiceName.isEmpty())
	            	{
	            		writer.writeStartElement("Name");
	
	                    if (m_invoiceName.getTitle() != null) {
	                        writer.writeElementString("Title", m_invoiceName.getTitle());
	                    }
	                    if (m_invoiceName.getFirstName() != null) {
	                        writer.writeElementString("FirstName", m_invoiceName.getFirstName());
	                    }
	                    if (m_invoiceName.getInitials() != null) {
	                        writer.writeElementString("Initials", m_invoiceName.getInitials());
	                    }
	                    if (m_invoiceName.getLastName() != null) {
	                        writer.writeElementString("LastName", m_invoiceName.getLastName());
	                    }
	                    writer.writeEndElement();
	            	}
	            	if (m_invoicePhoneNumbers != null && m_invoicePhoneNumbers.size() != 0)
		            {
		            	writer.writeStartElement("PhoneNumberList");
		
		                for (int i = 0; i < m_invoicePhoneNumbers.size(); i++)
		                {
		                    PhoneNumber phoneNumber = m_invoicePhoneNumbers.get(i);
		                    writer.writeStartElement("PhoneNumber");
		                    writer.writeAttributeString("id", Integer.toString(i + 1));
		                    writer.writeAttributeString("type", phoneNumber.getType().toString());
		                    writer.writeString(phoneNumber.getNumber());
		                    writer.writeEndElement();
		                }

		                writer.writeEndElement();
		            }
	            	
	            	writer.writeEndElement();
	            }
	
	            writer.writeEndElement();
            }
            // Products are numbered by list position starting at 1. A null entry in the list is
            // not skipped here.
            if (m_products != null && m_products.size() != 0)
            {
            	writer.writeStartElement("ProductList");
            	
            	for (int i = 0; i < m_products.size(); i++) {
	                writer.writeStartElement("Product");
	                writer.writeAttributeString("id", Integer.toString(i + 1));

	                Product product = m_products.get(i);

	                if (product.getAmount() != null) {
	                    writer.writeStartElement("Amount");
	                    // Only Major is marked, and an absent unit attribute means minor units.
	                    // For example, amount "1250" with no attribute is read as minor units.
	                    if (product.getAmountUnit() == AmountUnit.Major) {
	                        writer.writeAttributeString("unit", "major");
	                    }
	                    writer.writeString(product.getAmount());
	                    writer.writeEndElement();
	                }
	                if (product.getCategory() != null) {
	                    writer.writeElementString("Category", product.getCategory());
	                }
	                if (product.getCode() != null) {
	                    writer.writeElementString("Code", product.getCode());
	                }
	                if (product.getDescription() != null) {
	                    writer.writeElementString("Description", product.getDescription());
	                }
	                if (product.getCurrencyCode() != null) {
	                    writer.writeElementString("CurrencyCode", product.getCurrencyCode());
	                }
	                if (product.getName() != null) {
	                    writer.writeElementString("Name", product.getName());
	                }
	                if (product.getQuantity() != null) {
	                    writer.writeElementString("Quantity", product.getQuantity());
	                }
	                if (product.getRisk() != null) {
	                    writer.writeElementString("Risk", product.getRisk().toString());
	                }
	                if (product.getType() != null) {
	                    writer.writeElementString("Type", product.getType());
	                }
	                
	                writer.writeEndElement();
            	}
            	
            	writer.writeEndElement();
            }   	
            if (m_batchReference != null) {
                writer.writeElementString("BatchReference", m_batchReference);
            }
            if (m_cardEaseReference != null) {
                writer.writeElementString("CardEaseReference", m_cardEaseReference);
            }
            // Amount and all of its attributes are written only when the main amount is set. Tip,
            // cash-back and fee values are lost without it.
            if (m_amount != null)
            {
                writer.writeStartElement("Amount");
                // As with products, minor units are the default and are shown by leaving the unit
                // attribute out.
                if (m_amountUnit == AmountUnit.Major) {
                    writer.writeAttributeString("unit", "major");
                }
                if (m_amountType != AmountType.Unknown)
                {
                    writer.writeAttributeString("type", m_amountType.toString());
                }
                if (m_amountOther != null)
                {
                    writer.writeAttributeString("other", m_amountOther.toString());
                }
                if (m_amountOtherTransactionFee != null)
                {
                    writer.writeAttributeString("otherTransactionFee", m_amountOtherTransactionFee.toString());
                }
                if (m_amountTip != null)
                {
                    writer.writeAttributeString("tip", m_amountTip.toString());
                }
                writer.writeString(m_amount.toString());
                writer.writeEndElement();
            }
			
            // Level2Data is written whenever the object is set, even if both of its values are
            // null or empty, which gives an empty element.
            if (m_purchaseLevel2Data != null) {
                writer.writeStartElement("Level2Data");
                if (m_purchaseLevel2Data.getPONumber() != null && !m_purchaseLevel2Data.getPONumber().isEmpty()) {
                    writer.writeElementString("PONumber", m_purchaseLevel2Data.getPONumber());
                }
                if (m_purchaseLevel2Data.getTaxAmount() != null && !m_purchaseLevel2Data.getTaxAmount().isEmpty()) {
                    writer.writeElementString("TaxAmount", m_purchaseLevel2Data.getTaxAmount());
                }
                writer.writeEndElement();
            }
			
            if (m_currencyCode != null) {
                writer.writeElementString("CurrencyCode", m_currencyCode);
            }
            if (m_billingInformation != null) {
                writer.writeStartElement("BillingDetails");
                // The billing Address is written only if at least one field is a non-empty string.
                // Once it is written, each field is checked for null only, so empty strings still
                // appear.
                if ((m_billingInformation.getLine1() != null && !m_billingInformation.getLine1().isEmpty()) || 
                	(m_billingInformation.getLine2() != null && !m_billingInformation.getLine2().isEmpty()) || 
                	(m_billingInformation.getCity() != null && !m_billingInformation.getCity().isEmpty()) ||
                	(m_billingInformation.getState() != null && !m_billingInformation.getState().isEmpty()) ||
                	(m_billingInformation.getZipCode() != null && !m_billingInformation.getZipCode().isEmpty()) ||
                	(m_billingInformation.getCountry() != null && !m_billingInformation.getCountry().isEmpty()))
                {
	                writer.writeStartElement("Address");
	                if (m_billingInformation.getLine1() != null) {
		                writer.writeStartElement("Line");
		                writer.writeAttributeString("id", Integer.toString(1));
		                writer.writeString(m_billingInformation.getLine1());
	                	writer.writeEndElement();
	                }
	                if (m_billingInformation.getLine2() != null) {
		                writer.writeStartElement("Line");
		                writer.writeAttributeString("id", Integer.toString(2));
		                writer.writeString(m_billingInformation.getLine2());
	                	writer.writeEndElement();
	                }
	                if (m_billingInformation.getCity() != null) {
	                    writer.writeElementString("City", m_billingInformation.getCity());
	                }
	                if (m_billingInformation.getState() != null) {
	                    writer.writeElementString("State", m_billingInformation.getState());
	                }
	                if (m_billingInformation.getZipCode() != null) {
	                    writer.writeElementString("ZipCode", m_billingInformation.getZipCode());
	                }
	                if (m_billingInformation.getCountry() != null) {
	                    writer.writeElementString("Country", m_billingInformation.getCountry());
	                }
	
	                writer.writeEndElement();
                }
                // Email and TelephoneNumber do not depend on the Address check and are written
                // whenever they are non-null.
                if (m_billingInformation.getEmailAddress() != null) {
                    writer.writeElementString("Email", m_billingInformation.getEmailAddress());
                }
                if (m_billingInformation.getTelephoneNumber() != null) {
                    writer.writeElementString("TelephoneNumber", m_billingInformation.getTelephoneNumber());
                }
                writer.writeEndElement();
            }

            // m_dcc starts as a new DCC, so the null check matters only after setDCC(null). DCC is
            // written only once its amount is set.
            if (m_dcc != null && m_dcc.getAmount() != null)
            {
                writer.writeStartElement("DCC");
                // CurrencyCode, ExchangeRate and MarginRate are written without null checks
                // whenever DCC is emitted.
                writer.writeElementString("CurrencyCode", m_dcc.getCurrencyCode());
                writer.writeStartElement("Amount");
                if (m_dcc.getAmountUnit() == AmountUnit.Major) {
                    writer.writeAttributeString("unit", "major");
                }
                if (m_dcc.getAmountOther() != null)
                {
                    writer.writeAttributeString("other", m_dcc.getAmountOther());
                }
                if (m_dcc.getAmountOtherTransactionFee() != null)
                {
                    writer.writeAttributeString("otherTransactionFee", m_dcc.getAmountOtherTransactionFee());
                }
                if (m_dcc.getAmountTip() != null)
                {
                    writer.writeAttributeString("tip", m_dcc.getAmountTip());
                }
                writer.writeString(m_dcc.getAmount());
                writer.writeEndElement();
                writer.writeElementString("ExchangeRate", m_dcc.getExchangeRate());
                writer.writeElementString("MarginRate", m_dcc.getMarginRate());
                if (m_dcc.getCommissionAmount() != null) {
                    writer.writeStartElement("CommissionAmount");
                    // The commission amount unit is read through getCommisssionAmountUnit, spelled
                    // as it is on DCC.
                    if (m_dcc.getCommisssionAmountUnit() == AmountUnit.Major) {
                        writer.writeAttributeString("unit", "major");
                    }
                    writer.writeString(m_dcc.getCommissionAmount());
                    writer.writeEndElement();
                }
                writer.writeEndElement();
            }
            // VoiceReferralResult is written for VoiceReferralNotification even when it is still
            // Empty.
            if (m_requestType == RequestType.VoiceReferralNotification) {
                writer.writeElementString("VoiceReferralResult", m_voiceReferralResult.toString());
            }
            // An auth code set on any other request type is not sent.
            if ((m_requestType == RequestType.VoiceReferralNotification ||
				m_requestType == RequestType.Offline ||
				m_requestType == RequestType.DeferredAuth) && ( m_authCode != null)) {
                writer.writeElementString("AuthCode", m_authCode);
            }
            // VoidReason is written for any request type once it is set to something other than
            // Empty.
            if (m_voidReason != VoidReason.Empty) {
                writer.writeElementString("VoidReason", m_voidReason.toString());
            }
			
            if (m_transactionId != null) {
                writer.writeElementString("GwTransactionId", m_transactionId);
            }
            writer.writeEndElement();
            // TerminalDetails always appears, even when every value in it is null, because the
            // Component element is always written.
            writer.writeStartElement("TerminalDetails");
            if (m_terminalID != null) {
                writer.writeElementString("TerminalID", m_terminalID);
            }
            if (m_transactionKey != null) {
                writer.writeElementString("TransactionKey", m_transactionKey);
            }
            if (m_machineReference != null) {
                writer.writeElementString("MachineReference", m_machineReference);
            }
            if (m_softwareName != null) {
                // The software version is written only as an attribute of Software. Without a
                // software name, the version is not sent.
                writer.writeStartElement("Software");
                if (m_softwareVersion != null) {
                    writer.writeAttributeString("version", m_softwareVersion);
                }
				
                writer.writeString(m_softwareName);
                writer.writeEndElement();
            }
			
            if (m_featureTokens != null && m_featureTokens.size() != 0)
            {
            	writer.writeStartElement("FeatureTokens");

                for (FeatureToken token : m_featureTokens) {
                    writer.writeElementString("Token", token.getValue());
                }
                
            	writer.writeEndElement();
            }
			
            // POI attributes are each optional, so a POI object with nothing set gives an empty
            // POI element.
            if (m_pointOfInteraction != null) {
                writer.writeStartElement("POI");
                if (m_pointOfInteraction.getMake() != null) {
                    writer.writeAttributeString("make", m_pointOfInteraction.getMake());
                }
                if (m_pointOfInteraction.getModel() != null) {
                    writer.writeAttributeString("model", m_pointOfInteraction.getModel());
                }
                if (m_pointOfInteraction.getSerialNumber() != null) {
                    writer.writeAttributeString("serialNumber", m_pointOfInteraction.getSerialNumber());
                }
                if (m_pointOfInteraction.getFirmwareName() != null) {
                    writer.writeAttributeString("firmwareName", m_pointOfInteraction.getFirmwareName());
                }
                if (m_pointOfInteraction.getFirmwareVersion() != null) {
                    writer.writeAttributeString("firmwareVersion", m_pointOfInteraction.getFirmwareVersion());
                }
                writer.writeEndElement();
            }			

            if (m_apiKey != null) {
                writer.writeElementString("ApiKey", m_apiKey);
            }

            if (m_posGuid != null) {
                writer.writeElementString("PosGuid", m_posGuid);
            }

            if (m_applicationId != null) {
                writer.writeElementString("ApplicationId", m_applicationId);
            }

			// Always write the SDK Component element
			writer.writeStartElement("Component");
			writer.writeAttributeString("version", Client.getCardEaseXMLSDKVersion());
			writer.writeString(Client.getCardEaseXMLSDKName());
			writer.writeEndElement();
			
			writer.writeEndElement();
            // CardDetails is written only for these request types. For other types, card data,
            // verification values, cardholder contact details and 3-D Secure data are not sent.
            if ((m_requestType == RequestType.Auth) ||
				(m_requestType == RequestType.Conf) ||
				(m_requestType == RequestType.Offline) ||
				(m_requestType == RequestType.PreAuth) ||
				(m_requestType == RequestType.Recurring) ||
				(m_requestType == RequestType.Refund) ||
				(m_requestType == RequestType.Void) ||
				(m_requestType == RequestType.DeferredAuth)) 
            {
                // Only one card source is written, in this order of precedence: ICC tags, then
                // track 2, then encrypted key entry, then PAN or card reference. Any
                // lower-precedence data that is also set is ignored.
                if ((m_iccTags != null && m_iccTags.size() != 0) || m_track2 != null || m_pan != null || m_cardReference != null || m_encryptedPanKeyEntryData != null) {
		            writer.writeStartElement("CardDetails");
	
                    if (m_iccTags != null && m_iccTags.size() != 0) {
			            writer.writeStartElement("ICC");
	                    // With ICC tags present, the fallback flag and track data are not written.
	                    // Only contactless and the ICC type are used.
	                    if (m_contactless) {
	                        writer.writeAttributeString("contactless", "true");
	                    }
	                    writer.writeAttributeString("type", m_iccType);
	                    for (ICCTag tag : m_iccTags) {
	                        // Null entries in the tag list are skipped rather than failing.
	                        if (tag == null) {
	                            continue;
	                        }
	                        writer.writeStartElement("ICCTag");
	                        writer.writeAttributeString("tagid", tag.getID());
	                        // Only string-typed tags are marked, and an absent type attribute is
	                        // the default.
	                        if (tag.getType() == ICCTagValueType.String) {
	                            writer.writeAttributeString("type", "string");
	                        }
	                        writer.writeString(tag.getValue());
	                        writer.writeEndElement();
	                    }
			            writer.writeEndElement();
                    }
                    else if (m_track2 != null) {
			            // Track 1 and track 3 are sent only alongside track 2. Setting them
			            // without track 2 has no effect.
			            writer.writeStartElement("CAT");
	                    if (m_contactless) {
	                        writer.writeAttributeString("contactless", "true");
	                    }
	                    if (m_iccFallback) {
	                        writer.writeAttributeString("fallback", "true");
	                    }
	                    if (m_track1 != null) {
	                        writer.writeElementString("Track1", m_track1);
	                    }
	                    if (m_track2 != null) {
	                        writer.writeElementString("Track2", m_track2);
	                    }
	                    if (m_track3 != null) {
	                        writer.writeElementString("Track3", m_track3);
	                    }
			            writer.writeEndElement();
                    }
                    else if (m_encryptedPanKeyEntryData != null) {
			            // Encrypted key entry always uses type "cnp" and ignores m_manualType. The
			            // PAN, card reference, expiry date and issue number are not sent on this
			            // path.
			            writer.writeStartElement("Manual");                    
	                    writer.writeAttributeString("type", "cnp");
	                    writer.writeElementString("EncryptedData", m_encryptedPanKeyEntryData);
			            writer.writeEndElement();
			        }
                    else if (m_pan != null || m_cardReference != null) {
			            writer.writeStartElement("Manual");
	                    // The type defaults to "cnp" and is left out only if it was set to null.
	                    if (m_manualType != null) {
	                        writer.writeAttributeString("type", m_manualType);
	                    }
	                    if (m_cardReference != null) {
	                        writer.writeElementString("CardReference", m_cardReference);
	                    }
	                    if (m_cardHash != null) {
	                        writer.writeElementString("CardHash", m_cardHash);
	                    }
	                    if (m_pan != null) {
	                        writer.writeElementString("PAN", m_pan);
	                    }
	                    if (m_expiryDate != null) {
	                        writer.writeStartElement("ExpiryDate");
	                        // The expiry and start date formats default to "yyMM". For example, a
	                        // March 2027 expiry is given as "2703".
	                        if (m_expiryDateFormat != null)
	                        {
	                            writer.writeAttributeString("format", m_expiryDateFormat);
	                        }
	                        writer.writeString(m_expiryDate);
			                writer.writeEndElement();
	                    }
	                    if (m_startDate != null)
	                    {
	                        writer.writeStartElement("StartDate");
	                        if (m_startDateFormat != null)
	                        {
	                            writer.writeAttributeString("format", m_startDateFormat);
	                        }
	                        writer.writeString(m_startDate);
			                writer.writeEndElement();
	                    }
	                    if (m_issueNumber != null) {
	                        writer.writeElementString("IssueNumber", m_issueNumber);
	                    }
			            writer.writeEndElement();
		            }
                    // AdditionalVerification and the blocks that follow are written only inside
                    // CardDetails. They appear only when a card source is present.
                    if (m_address != null || m_csc != null || m_zipCode != null) {
			            writer.writeStartElement("AdditionalVerification");
	                    if (m_address != null) {
	                        writer.writeElementString("Address", m_address);
	                    }
	                    if (m_csc != null) {
	                        writer.writeElementString("CSC", m_csc);
	                    }
	                    if (m_zipCode != null) {
	                        writer.writeElementString("Zip", m_zipCode);
	                    }
			            writer.writeEndElement();
		            }
                    if (m_cardHolderAddress != null && !m_cardHolderAddress.isEmpty())
                    {
		                writer.writeStartElement("Address");
		                writer.writeAttributeString("format", "standard");

		                if (m_cardHolderAddress.getRecipient() != null)
		                {
		                	List<String> addressItem = m_cardHolderAddress.getRecipient();
		            		for(int i = 0; i < addressItem.size(); i++)
		            		{
		                        writer.writeStartElement("Recipient");
		                        writer.writeAttributeString("id", Integer.toString(i+1));
		                        writer.writeString(addressItem.get(i).toString());
		                        writer.writeEndElement();
		            		}
		                }
		                if (m_cardHolderAddress.getLines() != null)
		                {
		                	List<String> addressItem = m_cardHolderAddress.getLines();
		            		for(int i = 0; i < addressItem.size(); i++)
		            		{
		                        writer.writeStartElement("Line");
		                        writer.writeAttributeString("id", Integer.toString(i+1));
		                        writer.writeString(addressItem.get(i).toString());
		                        writer.writeEndElement();
		            			
		            		}
		                }
		                if (m_cardHolderAddress.getCity() != null)
		                    writer.writeElementString("City", m_cardHolderAddress.getCity());
		                if (m_cardHolderAddress.getState() != null)
		                    writer.writeElementString("State", m_cardHolderAddress.getState());
		                if (m_cardHolderAddress.getZipCode() != null)
		                    writer.writeElementString("ZipCode", m_cardHolderAddress.getZipCode());
		                if (m_cardHolderAddress.getCountry() != null)
		                    writer.writeElementString("Country", m_cardHolderAddress.getCountry());
		                writer.writeEndElement();
                    }
                    if ((m_cardHolderEmailAddresses != null && m_cardHolderEmailAddresses.size() != 0) ||
    	            		(m_cardHolderName != null && !m_cardHolderName.isEmpty()) ||
    	            		(m_cardHolderPhoneNumbers != null && m_cardHolderPhoneNumbers.size() != 0))
    	            {
    	            	writer.writeStartElement("Contact");
    	            	
    	            	if (m_cardHolderEmailAddresses != null &&  m_cardHolderEmailAddresses.size() != 0)
    		            {
    		            	writer.writeStartElement("EmailAddressList");
    		
    		                for (int i = 0; i < m_cardHolderEmailAddresses.size(); i++)
    		                {
    		                    EmailAddress emailAddress = m_cardHolderEmailAddresses.get(i);
    		                    writer.writeStartElement("EmailAddress");
    		                    writer.writeAttributeString("id", Integer.toString(i+1));
    		                    writer.writeAttributeString("type", emailAddress.getType().toString());
    		                    writer.writeString(emailAddress.getAddress());
    		                    writer.writeEndElement();
    		                }

    		                writer.writeEndElement();
    		            }
    	            	if (m_cardHolderName != null && !m_cardHolderName.isEmpty())
    	            	{
    	            		writer.writeStartElement("Name");
    	
    	                    if (m_cardHolderName.getTitle() != null) {
    	                        writer.writeElementString("Title", m_cardHolderName.getTitle());
    	                    }
    	                    if (m_cardHolderName.getFirstName() != null) {
    	                        writer.writeElementString("FirstName", m_cardHolderName.getFirstName());
    	                    }
    	                    if (m_cardHolderName.getInitials() != null) {
    	                        writer.writeElementString("Initials", m_cardHolderName.getInitials());
    	                    }
    	                    if (m_cardHolderName.getLastName() != null) {
    	                        writer.writeElementString("LastName", m_cardHolderName.getLastName());
    	                    }
    	                    writer.writeEndElement();
    	            	}
    	            	if (m_cardHolderPhoneNumbers != null && m_cardHolderPhoneNumbers.size() != 0)
    		            {
    		            	writer.writeStartElement("PhoneNumberList");
    		
    		                for (int i = 0; i < m_cardHolderPhoneNumbers.size(); i++)
    		                {
    		                    PhoneNumber phoneNumber = m_cardHolderPhoneNumbers.get(i);
    		                    writer.writeStartElement("PhoneNumber");
    		                    writer.writeAttributeString("id", Integer.toString(i + 1));
    		                    writer.writeAttributeString("type", phoneNumber.getType().toString());
    		                    writer.writeString(phoneNumber.getNumber());
    		                    writer.writeEndElement();
    		                }

    		                writer.writeEndElement();
    		            }
    	            	
    	            	writer.writeEndElement();
    	            } 
                    // The ThreeDSecure element needs either the enrolled value or the transaction
                    // status to be non-Empty. ECI, IAV, XID or ids set on their own are not sent.
                    if (m_3DSecureCardHolderEnrolled != ThreeDSecureCardHolderEnrolled.Empty ||
                        m_3DSecureTransactionStatus != ThreeDSecureTransactionStatus.Empty) {
			            writer.writeStartElement("ThreeDSecure");
                        // An empty version string is treated as absent, as are empty transaction
                        // ids below.
                        if (m_3DSecureVersion != null && !m_3DSecureVersion.isEmpty()) {
                            writer.writeAttributeString("version", m_3DSecureVersion);
                        }
			            if (m_3DSecureCardHolderEnrolled != ThreeDSecureCardHolderEnrolled.Empty) {
	                        writer.writeElementString("CardHolderEnrolled", m_3DSecureCardHolderEnrolled.toString());
			            }
                        if (m_3DSecureDirectoryServerTransactionId != null && !m_3DSecureDirectoryServerTransactionId.isEmpty()) {
                            writer.writeElementString("DirectoryServerTransactionID", m_3DSecureDirectoryServerTransactionId);
                        }
                        if (m_3DSecureServerTransactionId != null && !m_3DSecureServerTransactionId.isEmpty()) {
                            writer.writeElementString("ThreeDSecureServerTransactionID", m_3DSecureServerTransactionId);
                        }
			            if (m_3DSecureECI != null) {
	                        writer.writeElementString("ECI", m_3DSecureECI);
			            }
			            if (m_3DSecureIAV != null) {
			                writer.writeStartElement("IAV");
			                if (m_3DSecureIAVAlgorithm != null) {
			                    writer.writeAttributeString("algorithm", m_3DSecureIAVAlgorithm);
			                }
			                // The IAV format attribute is always written, defaulting to Base64.
			                // The XID format defaults to Ascii.
			                writer.writeAttributeString("format", m_3DSecureIAVFormat.toString());
			                writer.writeString(m_3DSecureIAV);
			                writer.writeEndElement();
			            }
			            if (m_3DSecureTransactionStatus != ThreeDSecureTransactionStatus.Empty) {
	                        writer.writeElementString("TransactionStatus", m_3DSecureTransactionStatus.toString());
			            }
			            if (m_3DSecureXID != null) {
			                writer.writeStartElement("XID");
			                writer.writeAttributeString("format", m_3DSecureXIDFormat.toString());
			                writer.writeString(m_3DSecureXID);
			                writer.writeEndElement();
			            }
			            writer.writeEndElement();
                    }		            
		            writer.writeEndElement();
                }
            }
			// CredentialOnFile does not depend on request type or card data. It is written after
			// TerminalDetails and CardDetails for any request.
			if (m_credentialOnFile != null)
			{
				writer.writeStartElement("CredentialOnFile");
				// getTransactionInitiatedBy() is dereferenced without a check, so it must be set
				// before the request is generated.
				writer.writeAttributeString("initiatedBy", m_credentialOnFile.getTransactionInitiatedBy().toString());
				if (m_credentialOnFile.getTransactionInitiatedBy() == TransactionInitiatedBy.Merchant)
				{
					// merchantReason is written only for merchant-initiated transactions. An Empty
					// reason is sent as "NA" rather than left out.
					if (m_credentialOnFile.getMerchantTransactionReason() == MerchantTransactionReason.Empty)
					{
						writer.writeAttributeString("merchantReason", "NA");
					}
					else
					{
						writer.writeAttributeString("merchantReason", m_credentialOnFile.getMerchantTransactionReason().toString());
					}
				}
				writer.writeAttributeString("debtRepayment", Boolean.toString(m_credentialOnFile.isDebtRepayment()));
                // A null or empty reference leaves the attribute out.
                if (m_credentialOnFile.getCardEaseReference() != null && m_credentialOnFile.getCardEaseReference().length() > 0)
                {
                    writer.writeAttributeString("cardEaseReference", m_credentialOnFile.getCardEaseReference());
                }
				writer.writeEndElement();
			}

            writer.writeEndElement();
            writer.writeEndDocument();
            // The writer is closed here, so each writer can produce only one request.
            writer.close();
        }
		catch (IOException ex) 
		{
			// Any IOException from the writer is wrapped, and the caller sees only
			// CardEaseXMLRequestException.
			throw new CardEaseXMLRequestException("Unable to generate XML for request", ex);
		}
    }

    /** 
     * Gets the 3D Secure Card Holder Enrolled value
     * @return 3D Secure Card Holder Enrolled value
     */
    public ThreeDSecureCardHolderEnrolled getThreeDSecureCardHolderEnrolled()
    {
        return m_3DSecureCardHolderEnrolled;
    }

    /** 
     * Gets the 3D Secure Directory Server Transaction Id
     * @return 3D Secure Directory Server Transaction Id
     */
    public String getThreeDSecureDirectoryServerTransactionId()
    {
        return m_3DSecureDirectoryServerTransactionId;
    }

    /** 
     * Gets the 3D Secure Electronic Commerce Indicator
     * @return 3D Secure ECI value
     */
    public String getThreeDSecureECI()
    {
        return m_3DSecureECI;
    }

    /** 
     * Gets the 3D Secure Initial Authentication Value
     * @return 3D Secure Initial Authentication Value
     */
    public String getThreeDSecureIAV()
    {
        return m_3DSecureIAV;
    }

    /** 
     * Gets the 3D Secure Initial Authentication Value algorithm 
     * @return 3D Secure Initial Authentication Value Algorithm
     */
    public String getThreeDSecureIAVAlgorithm()
    {
        return m_3DSecureIAVAlgorithm;
    }


    /** 
     * Gets the 3D Secure Initial Authentication Value format
     * @return 3D Secure IAV format value
     */
    public IAVFormat getThreeDSecureIAVFormat()
    {
        return m_3DSecureIAVFormat;
    }

    /**
     * Gets the 3D Secure Server Transaction ID
     * @return 3D Secure Server Transaction ID
     */
    public String getThreeDSecureServerTransactionId()
    {
        return m_3DSecureServerTransactionId;
    }

    /** 
     * Gets the 3D SecureTransaction Status
     * @return 3D Secure TransactionStatus
     */
    public ThreeDSecureTransactionStatus getThreeDSecureTransactionStatus()
    {
        return m_3DSecureTransactionStatus;
    }

    /**
     * Gets the 3D Secure Version
     * @return 3D Secure Version
     */
    public String getThreeDSecureVersion()
    {
        return m_3DSecureVersion;
    }

    /** 
     * Gets the 3D Secure Transaction Identifier 
     * @return 3D Secure XID value
     */
    public String getThreeDSecureXID()
    {
        return m_3DSecureXID;
    }

    /** 
     * Gets the 3D Secure Transaction Identifier format
     * @return 3D Secure XID format value
     */
    public XIDFormat getThreeDSecureXIDFormat()
    {
        return m_3DSecureXIDFormat;
    }

    /**
     * Gets the address
     * @return Address of the cardholder
     */
    public String getAddress()
    {
        return m_address;
    }

    /**
     * Gets the transaction amount (amount paid or refunded)
     *
     * Note: The expected amount is in minor unit unless AmountUnit is set to Major in which case the 
     * expected amount is in major unit.
     * @return Amount in minor units or major units (if Major)
     */
    public String getAmount()
    {
        return m_amount;
    }

    /**
     * Gets the cash-back amount
     * @return Cash-back amount
     */
    public String getAmountOther()
    {
        return m_amountOther;
    }

    /**
     * Gets the transaction fee relating to the cash-back transaction
     * @return Transaction Fee
     */
    public String getAmountOtherTransactionFee()
    {
        return m_amountOtherTransactionFee;
    }

    /**
     * Gets the tip amount
     *
     * Note: The expected amount is in minor unit unless AmountUnit is set to Major in which case the 
     * expected amount is in major unit.
     * @return Tip Amount in minor units or major units (if Major)
     */
    public String getAmountTip()
    {
        return m_amountTip;
    }

    /**
     * Gets the unit for transaction amount (major or minor) 
     * @return Unit for the transaction amount
     */
    public AmountUnit getAmountUnit()
    {
        return m_amountUnit;
    }

    /**
     * Gets the amount type of the transaction
     * @return AmountType
     */
    public AmountType getAmountType()
    {
        return m_amountType;
    }

    /**
     * Gets the authorization code
     * @return Authorization code 
     */
    public String getAuthCode()
    {
        return m_authCode;
    }

    /**
     * Gets whether the transaction should be automatically confirmed
     * @return Indication the transaction should automatically confirm 
     */
    public boolean getAutoConfirm() 
    {
        return m_autoConfirm;
    }

    /**
     * Gets the reference for the batch that the transaction was part of 
     * @return Batch reference
     */
    public String getBatchReference()
    {
        return m_batchReference;
    }

    /**
     * Gets the CardEase reference 
     * @return CardEase reference
     */
    public String getCardEaseReference()
    {
        return m_cardEaseReference;
    }

    /**
     * Gets the gateway transaction id
     * @return Gateway transaction id
     */
    public String getTransactionId()
    {
        return m_transactionId;
    }
	
    /**
     * Gets the Merchant Defined Fields
     * @return Merchant Defined Fields
     */
    public HashMap<String, String> getMerchantDefinedFields()
    {
        return m_merchantDefinedFields;
    }

    /**
     * Gets the Level 2 data
     * @return Level 2 data
     */
    public PurchaseLevel2Data getPurchaseLevel2Data() { return m_purchaseLevel2Data; }

    /**
     * Gets the cardholder's billing information
     * @return BillingInformation settings 
     */
    public BillingInformation getBillingInformation()
    {
        return m_billingInformation;
    }
	
    /**
     * Gets the CardEase XML Version 
     * @return CardEase XML Version 
     */
    public String getCardEaseXMLVersion()
    {
        return m_cardEaseXMLVersion;
    }			

    /**
     * Gets the card hash 
     * @return Card hash 
     */
    public String getCardHash()
    {
        return m_cardHash;
    }

    /**
     * Gets the cardholder's address
     * @return Address of the cardholder 
     */
    public Address getCardHolderAddress()
    {
        return m_cardHolderAddress;
    }

    /**
     * Gets the cardholders's email addresses
     * @return List of EmailAddress containing the cardholder's email addresses
     */
    public List<EmailAddress> getCardHolderEmailAddresses()
    {
        return m_cardHolderEmailAddresses;
    }

    /**
     * Gets the cardholders's name
     * @return Name of the cardholder 
     */
    public Name getCardHolderName()
    {
        return m_cardHolderName;
    }

    /**
     * Gets the cardholders's phone numbers
     * @return List of PhoneNumber containing the cardholder's phone numbers
     */
    public List<PhoneNumber> getCardHolderPhoneNumbers()
    {
        return m_cardHolderPhoneNumbers;
    }

    /*
     * Gets the card reference
     * @return card reference
     */
    public String getCardReference()
    {
        return m_cardReference;
    }

    /**
     * Gets the flag for contactless transactions
     * @return True if was a contactless transaction
     */
    public boolean getContactless()
    {
        return m_contactless;
    }

    /**
     * Gets the CSC
     * @return CSC of the card 
     */
    public String getCSC()
    {
        return m_csc;
    }

    /**
     * Gets the processed transaction currency code
     * @return Currency code
     */
    public String getCurrencyCode()
    {
        return m_currencyCode;
    }

    /**
     * Gets the dynamic currency conversion details used for the transaction
     * @return DCC details used to process the transaction
     */
    public DCC getDCC()
    {
        return m_dcc;
    }

    /**
     * Gets the delivery address
     * @return Address of the delivery 
     */
    public Address getDeliveryAddress()
    {
        return m_deliveryAddress;
    }

    /**
     * Gets the delivery email addresses
     * @return List of EmailAddress containing the delivery email addresses
     */
    public List<EmailAddress> getDeliveryEmailAddresses()
    {
        return m_deliveryEmailAddresses;
    }

    /**
     * Gets the delivery name
     * @return Name for the delivery 
     */
    public Name getDeliveryName()
    {
        return m_deliveryName;
    }

    /**
     * Gets the delivery phone numbers
     * @return List of PhoneNumber containing the delivery phone numbers
     */
    public List<PhoneNumber> getDeliveryPhoneNumbers()
    {
        return m_deliveryPhoneNumbers;
    }

    /**
     * Gets the expiry date
     * @return Expiry date
     */
    public String getExpiryDate()
    {
        return m_expiryDate;
    }

    /**
     * Gets the expiry date format override 
     * @return Expirydate format 
     */
    public String getExpiryDateFormat()
    {
        return m_expiryDateFormat;
    }

    /**
     * Gets the extended properties 
     * @return Extended properties 
     */
    public List<ExtendedProperty> getExtendedProperties()
    {
        return m_extendedProperties;
    }

    /**
     * Gets the feature tokens
     * @return List of FeatureToken containing the feature tokens
     */
    public List<FeatureToken> getFeatureTokens()
    {
        return m_featureTokens;
    }

    /**
     * Gets an indication if a transaction was processed using ICC Fallback (for ICC Transactions only) - Used for flagging that a transaction was a ICC Fallback transaction
     * @return Indication the fallback transaction
     */
    public boolean getICCFallback()
    {
        return m_iccFallback;
    }

    /** 
     * Gets the ICC Management Function
     * @return ICC Management Function
     * @deprecated 
     */ 
    @Deprecated
    public String getICCManagementFunction()
    {
        // This is a deprecated alias that reads the same field as getSubType.
        return m_subType;
    }

    /**
     * Gets the ICC tags 
     * @return ICC tags 
     */
    public List<ICCTag> getICCTags()
    {
        return m_iccTags;
    }

    /**
     * Gets the ICC (Chip&Pin) type (e.g GIM, EMV)
     * @return ICC Type of the card 
     */
    public String getICCType()
    {
        return m_iccType;
    }

    /**
     * Gets the invoice address
     * @return Address of the invoice 
     */
    public Address getInvoiceAddress()
    {
        return m_invoiceAddress;
    }

    /**
     * Gets the invoice email addresses
     * @return List of EmailAddress containing the invoice email addresses
     */
    public List<EmailAddress> getInvoiceEmailAddresses()
    {
        return m_invoiceEmailAddresses;
    }

    /**
     * Gets the invoice name
     * @return Name for the invoice 
     */
    public Name getInvoiceName()
    {
        return m_invoiceName;
    }

    /**
     * Gets the invoice phone numbers
     * @return List of PhoneNumber containing the invoice phone numbers
     */
    public List<PhoneNumber> getInvoicePhoneNumbers()
    {
        return m_invoicePhoneNumbers;
    }

    /**
     * Gets the card issue number
     * @return Card issue number
     */
    public String getIssueNumber()
    {
        return m_issueNumber;
    }

    /**
     * Gets the system reference (User defined reference tha can be used for tracking users)
     * @return System reference
     */
    public String getMachineReference()
    {
        return m_machineReference;
    }

    /**
     * Gets the CNP message type
     * @return CNP message type
     */
    public String getManualType()
    {
        return m_manualType;
    }

    /**
     * Gets the POS terminal date and time of when the transaction was taken in the format supported by the payment processor
     * @return POS terminal date and time of when the transaction was taken
     */
    public String getOfflineDateTime()
    {
        return m_offlineDateTime;
    }

    /**
     * Gets the format for POS terminal date and time transaction as represented in the XML 
     * @return Format for offline date/time
     */
    public String getOfflineDateTimeFormat()
    {
        return m_offlineDateTimeFormat;
    }

    /**
     * Gets the originating IP address
     * @return Originating IP address
     */
    public String getOriginatingIPAddress()
    {
        return m_originatingIPAddress;
    }

    /**
     * Gets the PAN 
     * @return PAN of the card 
     */
    public String getPAN()
    {
        return m_pan;
    }

    /**
     * Gets the product details for the transaction
     * @return List of Product containing the products of the transaction
     */
    public List<Product> getProducts()
    {
        return m_products;
    }

    /**
     * Get the recurring action date
     * @return RecurringActionDate 
     */
    public String getRecurringActionDate()
    {
        return m_recurringActionDate;
    }

    /**
     * Get the format for the recurring action date
     * @return Format for the recurring action date
     */
    public String getRecurringActionDateFormat()
    {
        return m_recurringActionDateFormat;
    }

    /**
     * Gets the final amount for a recurring transaction
     * @return Final amount
     */
    public String getRecurringFinalAmount()
    {
        return m_recurringFinalAmount;
    }

    /**
     * Gets the units of the final amount for a recurring transaction
     * @return Units of the Final Amount
     */
    public AmountUnit getRecurringFinalAmountUnit()
    {
        return m_recurringFinalAmountUnit;
    }

    /**
     * Gets the final date of a recurring payment
     * @return Final date of the recurring payment
     */
    public String getRecurringFinalDate()
    {
        return m_recurringFinalDate;
    }

    /**
     * Gets the final date format for a recurring transaction
     * @return Final format of a recurring date
     */
    public String getRecurringFinalDateFormat()
    {
        return m_recurringFinalDateFormat;
    }

    /**
     * Gets the initial amount
     * @return Initial amount
     */
    public String getRecurringInitialAmount()
    {
        return m_recurringInitialAmount;
    }

    /**
     * Gets the units of the initial amount
     * @return Units of the initial amount
     */
    public AmountUnit getRecurringInitialAmountUnit()
    {
        return m_recurringInitialAmountUnit;
    }

    /**
     * Gets the initial date
     * @return Initial date
     */
    public String getRecurringInitialDate()
    {
        return m_recurringInitialDate;
    }

    /**
     * Gets the format for the initial date
     * @return Format for initial date
     */
    public String getRecurringInitialDateFormat()
    {
        return m_recurringInitialDateFormat;
    }

    /**
     * Gets the regular amount
     * @return Regular amount
     */
    public String getRecurringRegularAmount()
    {
        return m_recurringRegularAmount;
    }

    /**
     * Gets the units of the regular amount
     * @return Units of the regular amount
     */
    public AmountUnit getRecurringRegularAmountUnit()
    {
        return m_recurringRegularAmountUnit;
    }

    /**
     * Gets the end date for recurring transactions
     * @return End date for recurring transactions
     */
    public String getRecurringRegularEndDate()
    {
        return m_recurringRegularEndDate;
    }

    /**
     * Gets the format of the regular end date for recurring transactions
     * @return Format of the regular end date for recurring transactions
     */
    public String getRecurringRegularEndDateFormat()
    {
        return m_recurringRegularEndDateFormat;
    }

    /**
     * Gets the frequency
     * @return Frequency of a payment
     */
    public Frequency getRecurringRegularFrequency()
    {
        return m_recurringRegularFrequency;
    }

    /**
     * Gets the frequency rounding
     * @return Frequency rounding
     */
    public FrequencyRounding getRecurringRegularFrequencyRounding()
    {
        return m_recurringRegularFrequencyRounding;
    }

    /**
     * Gets the maximum payments for a recurring transaction
     * @return Maximum payments for a recurring transaction
     */
    public int getRecurringRegularMaximumPayments()
    {
        return m_recurringRegularMaximumPayments;
    }
	
    /**
     * Gets the start date for a recurring transaction
     * @return Start date for a recurring transaction
     */
    public String getRecurringRegularStartDate()
    {
        return m_recurringRegularStartDate;
    }

    /**
     * Gets the format for the start date for a recurring transaction
     * @return Format for the start date for a recurring transaction
     */
    public String getRecurringRegularStartDateFormat()
    {
        return m_recurringRegularStartDateFormat;
    }

    /**
     * Gets the type of transaction request
     * @return Type of transaction
     */
    public RequestType getRequestType()
    {
        return m_requestType;
    }

    /**
     * Gets the software name
     * @return Software name
     */
    public String getSoftwareName()
    {
        return m_softwareName;
    }

    /**
     * Gets the software version
     * @return Software version
     */
    public String getSoftwareVersion()
    {
        return m_softwareVersion;
    }

    /**
     * Gets the start date
     * @return Start Date
     */
    public String getStartDate()
    {
        return m_startDate;
    }

    /**
     * Gets the start date format 
     * @return Format of start date
     */
    public String getStartDateFormat()
    {
        return m_startDateFormat;
    }

    /** 
     * Gets the ICC Sub Type
     * @return ICC Sub Type
     */
    public String getSubType()
    {
        return m_subType;
    }

    /**
     * Gets the terminal identifier
     * @return Terminal identifier
     */
    public String getTerminalID()
    {
        return m_terminalID;
    }

    /**
     * Gets the track 1 data
     * @return Track 1 data
     */
    public String getTrack1()
    {
        return m_track1;
    }

    /**
     * Gets the track 2 data
     * @return Track 2 data
     */
    public String getTrack2()
    {
        return m_track2;
    }

    /**
     * Gets the track 3 data
     * @return Track 3 data
     */
    public String getTrack3()
    {
        return m_track3;
    }

    /**
     * Gets the transaction key
     * @return Transaction key
     */
    public String getTransactionKey()
    {
        return m_transactionKey;
    }

    /**
     * Gets the transaction reference
     * @return Transaction reference
     */
    public String getUserReference()
    {
        return m_userReference;
    }

    /**
     * Gets the cardholder's voice referral result 
     * @return Result of voice referral call
     */
    public VoiceReferralResult getVoiceReferralResult()
    {
        return m_voiceReferralResult;
    }

    /**
     * Gets a reason for a void transaction
     * @return Void reason
     */
    public VoidReason getVoidReason()
    {
        return m_voidReason;
    }

    /**
     * Gets the card holder's zip code
     * @return Zip code of cardholder
     */
    public String getZipCode()
    {
        return m_zipCode;
    }

    /**
     * Gets the PointOfInteraction details
     * @return PointOfInteraction details 
     */
    public PointOfInteraction getPointOfInteraction()
    {
        return m_pointOfInteraction;
    }

    /**
     * Gets the API Key
     * @return API Key
     */
    public String getApiKey()
    {
        return m_apiKey;
    }
	
    /**
     * Gets the POS GUID
     * @return POS GUID
     */
    public String getPosGuid()
    {
        return m_posGuid;
    }

    /**
     * Gets the Application ID
     * @return Application ID
     */
    public String getApplicationId()
    {
        return m_applicationId;
    }

    /**
     * Gets the Encrypted keyed entry PAN data
     * @return Encrypted keyed entry PAN data
     */
    public String getEncryptedPANKeyEntryData() { return m_encryptedPanKeyEntryData; }
	

    /**
     * Sets the 3D Secure Card Holder Enrolled to indicate if 3-D Secure was used for the transaction
     * @param cardholderEnrolled 3D Secure Card Holder Enrolled
     */
    public void setThreeDSecureCardHolderEnrolled(ThreeDSecureCardHolderEnrolled cardholderEnrolled)
    {
        m_3DSecureCardHolderEnrolled = cardholderEnrolled;
    }

    /**
     * Sets the 3D Secure  Directory Server Transaction Id
     * @param directoryServerTransactionId 3D Secure Directory Server Transaction Id
     */
    public void setThreeDSecureDirectoryServerTransactionId(String directoryServerTransactionId)
    {
        m_3DSecureDirectoryServerTransactionId = directoryServerTransactionId;
    }
    /**
     * Sets the 3D Secure Electronic Commerce Indicator to indicate if 3-D Secure was used for the transaction
     * @param eci 3D Secure ECI value
     */
    public void setThreeDSecureECI(String eci)
    {
        m_3DSecureECI = eci;
    }

    /**
     * Sets the 3D Secure Initial Authentication Value
     * @param iav 3D Secure Initial Authentication Value
     */
    public void setThreeDSecureIAV(String iav)
    {
        m_3DSecureIAV = iav;
    }

    /**
     * Sets the 3D Secure Initial Authentication Value algorithm - Indicates to the payment processor which algorithm was used to create the IAV
     * @param iavAlgorithm 3D Secure IAV Algorithm
     */
    public void setThreeDSecureIAVAlgorithm(String iavAlgorithm)
    {
        m_3DSecureIAVAlgorithm = iavAlgorithm;
    }

    /**
     * Sets the 3D Secure Initial Authentication Value format
     * @param iavFormat 3D Secure IAV Format
     */
    public void setThreeDSecureIAVFormat(IAVFormat iavFormat)
    {
        m_3DSecureIAVFormat = iavFormat;
    }

    /**
     * Sets the 3D Secure Server Transaction ID
     * @param serverTransactionId 3D Secure Server Transaction ID
     */		
    public void setThreeDSecureServerTransactionId(String serverTransactionId)
    {
        m_3DSecureServerTransactionId = serverTransactionId;
    }

    /**
     * Sets the 3D Secure Transaction Status to indicate if 3-D Secure was used for the transaction
     * @param transactionStatus 3D Secure TransactionStatus
     */
    public void setThreeDSecureTransactionStatus(ThreeDSecureTransactionStatus transactionStatus)
    {
        m_3DSecureTransactionStatus = transactionStatus;
    }

    /**
     * Sets the 3D Secure Version
     * @param version 3D Secure Version
     */
    public void setThreeDSecureVersion(String version)
    {
        m_3DSecureVersion = version;
    }
	
    /**
     * Sets the 3D Secure XID
     * @param xid 3D Secure Transaction Identifier
     */
    public void setThreeDSecureXID(String xid)
    {
        m_3DSecureXID = xid;
    }

    /**
     * Sets the 3D Secure XID format - Indicates to the payment processor which format the XID is in
     * @param xidFormat 3D Secure Transaction Identifier format
     */
    public void setThreeDSecureXIDFormat(XIDFormat xidFormat)
    {
        m_3DSecureXIDFormat = xidFormat;
    }
	
    /**
     * Sets the Address
     * @param address Address of the cardholder
     */
    public void setAddress(String address)
    {
        m_address = address;
    }
	
    /**
     * Sets the Amount
     *
     * Note: The expected amount is in minor unit unless AmountUnit is set to Major in which case the 
     * expected amount is in major unit.
     * @param amount Transaction amount (amount paid or refunded)
     */
    public void setAmount(String amount)
    {
        m_amount = amount;
    }

    /**
     * Sets the cash-back amount
     * @param amountOther Cash-back amount
     */
    public void setAmountOther(String amountOther)
    {
        m_amountOther = amountOther;
    }

    /**
     * Sets the cash-back transaction fee
     * @param amountOtherTransactionFee Transaction fee amount relating to the cash-back transaction
     */

    public void setamountOtherTransactionFee(String amountOtherTransactionFee)
    {                
		m_amountOtherTransactionFee = amountOtherTransactionFee;
	}
    /**
     * Sets the tip amount
     *
     * Note: The expected amount is in minor unit unless AmountUnit is set to Major in which case the 
     * expected amount is in major unit.
     * @param amountTip Tip amount
     */
    public void setAmountTip(String amountTip)
    {
        m_amountTip = amountTip;
    }

    /**
     * Sets the unit for transaction amount (major or minor)
     * @param amountUnit Unit for the transaction amount
     */
    public void setAmountUnit(AmountUnit amountUnit)
    {
        m_amountUnit = amountUnit;
    }

    /**
     * Sets the amount type of the transaction
     * @param amountType Amount type
     */
    public void setAmountType(AmountType amountType)
    {
        m_amountType = amountType;
    }

    /**
     * Sets the authorization code of the transaction 
     * @param authCode Authorization code
     */
    public void setAuthCode(String authCode)
    {
        m_authCode = authCode;
    }

    /**
     * Sets if to automatically confirm the transaction
     * @param autoConfirm If True, submit is sent with autoconfirm indicator set to true
     */
    public void setAutoConfirm(boolean autoConfirm)
    {
        // When false, the attribute is sent as false only for DeferredAuth and Offline requests.
        // Other types leave it out.
        m_autoConfirm = autoConfirm;
    }
	
    /**
     * Sets the batch reference
     * @param batchReference Reference to batch that the transaction belongs
     */
    public void setBatchReference(String batchReference)
    {
        m_batchReference = batchReference;
    }

    /**
     * Sets the CardEase reference
     * @param cardEaseReference CardEase reference that can be used to track a transaction
     */
    public void setCardEaseReference(String cardEaseReference)
    {
        m_cardEaseReference = cardEaseReference;
    }

    /**
     * Sets the gateway transaction id
     * For a refund, void or confirm this is the transaction identifier to be refund, voided or confirmed.
     * @param transactionId The transaction identifier to be refund, voided or confirmed.
     */
    public void setTransactionId(String transactionId)
    {
        m_transactionId = transactionId;
    }

    /**
     * Sets the Merchant Defined Fields
     * @param merchantDefinedFields HashMap of merchant defined fields
     */
    public void setMerchantDefinedFields(HashMap<String, String> merchantDefinedFields)
    {
        m_merchantDefinedFields = merchantDefinedFields;
    }

    /**
     * Sets the level 2 data
     * @param purchaseLevel2Data Level 2 data for card processing 
     */
    public void setPurchaseLevel2Data(PurchaseLevel2Data purchaseLevel2Data)
    {
        m_purchaseLevel2Data = purchaseLevel2Data;
    }

    /**
     * Sets the cardholder's billing information
     * @param billingInformation Billing information settings
     */
    public void setBillingInformation(BillingInformation billingInformation)
    {
        m_billingInformation = billingInformation;
    }

    /**
     * Sets the card hash
     * @param cardHash Card hash 
     */
    public void setCardHash(String cardHash)
    {
        m_cardHash = cardHash;
    }

    /**
     * Sets the cardholder address
     * @param cardHolderAddress Address of the cardholder
     */
    public void setCardHolderAddress(Address cardHolderAddress)
    {
        m_cardHolderAddress = cardHolderAddress;
    }

    /**
     * Sets the cardholder's email addresses
     * @param emailAddresses Email addresses of the cardholder
     */
    public void setCardHolderEmailAddresses(List<EmailAddress> emailAddresses)
    {
        m_cardHolderEmailAddresses = emailAddresses;
    }

    /**
     * Sets the cardholder's name
     * @param cardholderName Name of the cardholder
     */
    public void setCardHolderName(Name cardholderName)
    {
        m_cardHolderName = cardholderName;
    }

    /**
     * Sets the cardholder's phone numbers
     * @param phoneNumbers Phone numbers of the cardholder
     */
    public void setCardHolderPhoneNumbers(List<PhoneNumber> phoneNumbers)
    {
        m_cardHolderPhoneNumbers = phoneNumbers;
    }

    /**
     * Sets the card reference
     * @param cardReference Card reference that can be used instead of PAN
     */
    public void setCardReference(String cardReference)
    {
        m_cardReference = cardReference;
    }

    /** 
     * Sets the flag for contactless transactions
     * @param contactless If true, indicates that this was a contactless transaction
     */
    public void setContactless(boolean contactless)
    {
        m_contactless = contactless;
    }

    /**
     * Sets the CSC
     * @param csc CSC of the card
     */
    public void setCSC(String csc)
    {
        m_csc = csc;
    }

    /**
     * Sets the currency code of the processed transaction
     * @param currencyCode Currency code
     */
    public void setCurrencyCode(String currencyCode)
    {
        m_currencyCode = currencyCode;
    }

    /**
     * Sets the dynamic currency conversion details used for the transaction
     * @param dcc DCC details used to process the transaction
     */
    public void setDCC(DCC dcc)
    {
        m_dcc = dcc;
    }

    /**
     * Sets the delivery address
     * @param deliveryAddress Address to deliver to
     */
    public void setDeliveryAddress(Address deliveryAddress)
    {
        m_deliveryAddress = deliveryAddress;
    }

    /**
     * Sets the delivery email addresses
     * @param emailAddresses Email addresses to deliver to
     */
    public void setDeliveryEmailAddresses(List<EmailAddress> emailAddresses)
    {
        m_deliveryEmailAddresses = emailAddresses;
    }

    /**
     * Sets the delivery name
     * @param deliveryName Name to deliver to
     */
    public void setDeliveryName(Name deliveryName)
    {
        m_deliveryName = deliveryName;
    }

    /**
     * Sets the delivery phone numbers
     * @param phoneNumbers Phone numbers of who to deliver to
     */
    public void setDeliveryPhoneNumbers(List<PhoneNumber> phoneNumbers)
    {
        m_deliveryPhoneNumbers = phoneNumbers;
    }

    /**
     * Sets the expiry date. Note the default expiry date format is yyMM. The format
     * can be overridden by calling setExpiryDateFormat.
     * @param expiryDate Expiry date of the card to be used for the transaction
     */
    public void setExpiryDate(String expiryDate)
    {
        m_expiryDate = expiryDate;
    }


    /**
     * Set the expiry date format representation.
     * @param expiryDateFormat Override for the format of the expiry date as a string format specific to CardEase XML
     */
    public void setExpiryDateFormat(String expiryDateFormat)
    {
        m_expiryDateFormat = expiryDateFormat;
    }

    /**
     * Sets the extended properties 
     * @param extendedProperties Optional properties, depending on feature support by gateway
     */
    public void setExtendedProperties(List<ExtendedProperty> extendedProperties)
    {
        m_extendedProperties = extendedProperties;
    }

    /**
     * Sets the feature tokens
     * @param featureTokens Feature tokens allowing access to product features
     */
    public void setFeatureTokens(List<FeatureToken> featureTokens)
    {
        m_featureTokens = featureTokens;
    }

    /**
     * Set an indication if a transaction was processed using ICC Fallback (for ICC Transactions only)
     * @param iccFallback If true, indicates a fallback transaction
     */
    public void setICCFallback(boolean iccFallback)
    {
        m_iccFallback = iccFallback;
    }

    /** 
     * Sets the ICC Management Function
     * @param iccManagementFunction ICC Management Function
     * @deprecated 
     */
    @Deprecated
    public void setICCManagementFunction(String iccManagementFunction)
    {
        // This is a deprecated alias that writes the same field as setSubType. Whichever setter
        // runs last wins.
        m_subType = iccManagementFunction;
    }

    /**
     * Sets the ICC tags 
     * @param iccTags Set of tags for EMV operations
     */
    public void setICCTags(List<ICCTag> iccTags)
    {
        m_iccTags = iccTags;
    }

    /**
     * Sets the ICC (Chip&Pin) type (e.g GIM, EMV)
     * @param iccType ICC Type of the card
     */
    public void setICCType(String iccType)
    {
        m_iccType = iccType;
    }

    /**
     * Set the invoice address
     * @param address Invoice address
     */
    public void setInvoiceAddress(Address address)
    {
        m_invoiceAddress = address;
    }

    /**
     * Set the invoice email addresses
     * @param emailAddresses Invoice email addresses
     */
    public void setInvoiceEmailAddresses(List<EmailAddress> emailAddresses)
    {
        m_invoiceEmailAddresses = emailAddresses;
    }

    /**
     * Set the invoice name
     * @param invoiceName Invoice name
     */
    public void setInvoiceName(Name invoiceName)
    {
        m_invoiceName = invoiceName;
    }

    /**
     * Set the invoice phone numbers
     * @param phoneNumbers Invoice phone numbers
     */
    public void setInvoicePhoneNumbers(List<PhoneNumber> phoneNumbers)
    {
        m_invoicePhoneNumbers = phoneNumbers;
    }

    /**
     * Set the card issue number
     * @param issueNumber Issue number
     */
    public void setIssueNumber(String issueNumber)
    {
        m_issueNumber = issueNumber;
    }

    /**
     * Set the system reference
     * @param machineReference System reference that can be used for tracking users
     */
    public void setMachineReference(String machineReference)
    {
        m_machineReference = machineReference;
    }

    /**
     * Set the CNP type indicator - Defaults to cnp 
     * @param manualType CNP type indicator
     */		
    public void setManualType(String manualType )
    {
        m_manualType = manualType;
    }

    /**
     * Set the POS terminal date and time of when the transaction was taken in the format supported by the payment processor
     * @param offlineDateTime POS terminal date and time of when the transaction was taken
     */
    public void setOfflineDateTime(String offlineDateTime)
    {
        m_offlineDateTime = offlineDateTime;
    }

    /**
     * Set the format date/time string for offline transactions. Defaults to ddMMyy HHmmss
     * @param format Format date/time string for offline transactions
     */
    public void setOfflineDateTimeFormat(String format)
    {
        m_offlineDateTimeFormat = format;
    }

    /**
     * Set originating IP address
     * @param originatingIPAddress Originating IP address sent with the transaction details
     */
    public void setOriginatingIPAddress(String originatingIPAddress)
    {
        m_originatingIPAddress = originatingIPAddress;
    }

    /**
     * Set the card PAN
     * @param pan PAN of the card
     */
    public void setPAN(String pan)
    {
        m_pan = pan;
    }

    /**
     * Set products for the transaction
     * @param products List of products of the transaction 
     */
    public void setProducts(List<Product> products)
    {
        m_products = products;
    }

    /**
     * Set the recurring action date
     * @param actionDate Recurring action date
     */
    public void setRecurringActionDate(String actionDate)
    {
        m_recurringActionDate = actionDate;
    }

    /**
     * Set the format for the Recurring Action Date
     * @param format Format for the Recurring Action Date
     */
    public void setRecurringActionDateFormat(String format)
    {
        m_recurringActionDateFormat = format;
    }

    /**
     * Set the final amount of the recurring transaction
     * @param finalAmount Final amount of the recurring transaction
     */
    public void setRecurringFinalAmount(String finalAmount)
    {
        m_recurringFinalAmount = finalAmount;
    }

    /**
     * Set the amount unit of the final amount
     * @param amountUnit Amount unit of final amount of transaction
     */		
    public void setRecurringFinalAmountUnit(AmountUnit amountUnit)
    {
        m_recurringFinalAmountUnit =  amountUnit;
    }

    /**
     * Set the final date of the recurring transaction
     * @param finalDate Final date of a recurring operation
     */
    public void setRecurringFinalDate(String finalDate)
    {
        m_recurringFinalDate = finalDate;
    }

    /**
     * Set the format for the final date
     * @param finalDateFormat Format for the final date
     */
    public void setRecurringFinalDateFormat(String finalDateFormat)
    {
        m_recurringFinalDateFormat = finalDateFormat;
    }

    /**
     * Set the initial amount of the recurring transaction
     * @param initialAmount Initial amount of recurring transaction
     */
    public void setRecurringInitialAmount(String initialAmount)
    {
        m_recurringInitialAmount = initialAmount;
    }

    /**
     * Set the amount unit of the initial amount
     * @param amountUnit Amount unit of the initial amount
     */		
    public void setRecurringInitialAmountUnit(AmountUnit amountUnit)
    {
        m_recurringInitialAmountUnit =  amountUnit;
    }

    /**
     * Set the initial date of the recurring transaction
     * @param initialDate Initial date of the recurring operation
     */
    public void setRecurringInitialDate(String initialDate)
    {
        m_recurringInitialDate = initialDate;
    }

    /**
     * Set the format for the initial date
     * @param initialDateFormat Format for the initial date
     */
    public void setRecurringInitialDateFormat(String initialDateFormat)
    {
        m_recurringInitialDateFormat = initialDateFormat;
    }

    /**
     * Set the regular amount of the recurring transaction
     * @param regularAmount Regular amount
     */
    public void setRecurringRegularAmount(String regularAmount)
    {
        m_recurringRegularAmount = regularAmount;
    }

    /**
     * Set the amount unit of the regular amount
     * @param amountUnit Amount unit of the regular amount
     */		
    public void setRecurringRegularAmountUnit(AmountUnit amountUnit)
    {
        m_recurringRegularAmountUnit =  amountUnit;
    }

    /**
     * Set the regular end date of the recurring transaction
	 * @param regularEndDate End date for recurring operations
     */
    public void setRecurringRegularEndDate(String regularEndDate)
    {   
        m_recurringRegularEndDate = regularEndDate;
    }

    /**
     * Set the format for the regular end date of the recurring transaction
     * @param regularEndDateFormat End date format
     */
    public void setRecurringRegularEndDateFormat(String regularEndDateFormat)
    {
        m_recurringRegularEndDateFormat = regularEndDateFormat;
    }

    /**
     * Set the frequency of the recurring payment
	 * @param frequency Frequency of payment
     */		
    public void setRecurringRegularFrequency(Frequency frequency)
    {
        m_recurringRegularFrequency = frequency;
    }

    /**
     * Set the frequency rounding type of the recurring payment frequency
     * @param frequencyRounding Frequency rounding
     */		
    public void setRecurringRegularFrequencyRounding(FrequencyRounding frequencyRounding)
    {
        m_recurringRegularFrequencyRounding = frequencyRounding;
    }

    /**
     * Set the maximum payments of the recurring operation
     * @param maximumPayments Maximum payments for a recurring operation
     */
    public void setRecurringRegularMaximumPayments(int maximumPayments)
    {
        m_recurringRegularMaximumPayments = maximumPayments;
    }

    /**
     * Set the start date of a recurring operation
     * @param regularStartDate Staring date for recurring transactions
     */
    public void setRecurringRegularStartDate(String regularStartDate)
    {
        m_recurringRegularStartDate = regularStartDate;
    }

    /**
     * Set the format for the recurring start date
     * @param regularStartDateFormat Date format
     */
    public void setRecurringRegularStartDateFormat(String regularStartDateFormat)
    {
        m_recurringRegularStartDateFormat = regularStartDateFormat;
    }

    /**
     * Sets the type of request
     * @param requestType Type of request
     */
    public void setRequestType(RequestType requestType)
    {
        m_requestType = requestType;
    }

    /**
     * Sets the software name
     * @param name Name of the software
     */
    public void setSoftwareName(String name)
    {
        m_softwareName = name;
    }

    /**
     * Sets the software version
     * @param version Version of the software 
     */
    public void setSoftwareVersion(String version)
    {
        m_softwareVersion = version;
    }

    /** 
     * Sets the start date of the cardholder's card
     * @param startDate Start date of the card
     */
    public void setStartDate(String startDate)
    {
        m_startDate = startDate;
    }

    /**
     * Sets the start date format of the cardholder's card
     * @param startDateFormat Start date format of the card
     */
    public void setStartDateFormat(String startDateFormat)
    {
        m_startDateFormat = startDateFormat;
    }

    /** 
     * ICC Sub Type
     * @param subType ICC Management type
     */
    public void setSubType(String subType)
    {
        m_subType = subType;
    }

    /**
     * Sets the terminal id
     * @param terminalID Terminal id
     */
    public void setTerminalID(String terminalID)
    {
        m_terminalID = terminalID;
    }

    /**
     * Sets the track 1 data
     * @param track1 Track 1 data
     */
    public void setTrack1(String track1)
    {
        m_track1 = track1;
    }

    /**
     * Sets the track 2 data
     * @param track2 Track 2 data
     */
    public void setTrack2(String track2)
    {
        m_track2 = track2;
    }

    /**
     * Sets the track 3 data
     * @param track3 Track 3 data
     */
    public void setTrack3(String track3)
    {
        m_track3 = track3;
    }

    /**
     * Sets the transaction key
     * @param transactionKey Transaction key
     */
    public void setTransactionKey(String transactionKey)
    {
        m_transactionKey = transactionKey;
    }

    /**
     * Sets the transaction reference
     * @param transactionReference Transaction reference
     */
    public void setUserReference(String transactionReference)
    {
        m_userReference = transactionReference;
    }

    /**
     * Sets the voice referral result
     * @param voiceReferralResult Result of the voice referral
     */
    public void setVoiceReferralResult(VoiceReferralResult voiceReferralResult)
    {
        m_voiceReferralResult = voiceReferralResult;
    }	

    /**
     * Sets the void reason
     * @param voidReason Void reason
     */
    public void setVoidReason(VoidReason voidReason)
    {
        m_voidReason = voidReason;
    }	

    /**
     * Sets the card holder's zip code
     * @param zipCode ZipCode of cardholder
     */
    public void setZipCode(String zipCode)
    {
        m_zipCode = zipCode;
    }		

    /**
     * Sets the POI details
     * @param pointOfInteraction POI details
     */
    public void setPointOfInteraction(PointOfInteraction pointOfInteraction)
    {
        m_pointOfInteraction = pointOfInteraction;
    }

    /**
     * Sets the flag for allowMultipleConfirms (default true)
     * @param allowMultipleConfirms If false, confirm requests are sent with allowMultipleConfirm set to false
     */
    public void setConfirmAllowMultiple(boolean allowMultipleConfirms)
    {
        // This value affects only Conf requests.
        m_allowMultipleConfirms = allowMultipleConfirms;
    }

    /**
     * Sets the API Key
     * @param apiKey API Key
     */
    public void setApiKey(String apiKey)
    {
        m_apiKey = apiKey;
    }
	
    /**
     * Sets the POS GUID
     * @param posGuid Optional POS GUID
     */
    public void setPosGuid(String posGuid)
    {
        m_posGuid = posGuid;
    }

    /**
     * Sets the Application ID
     * @param applicationId Optional Application ID
     */
    public void setApplicationId(String applicationId)
    {
        m_applicationId = applicationId;
    }

    /**
     * Sets the encrypted PAN keyed entry data
     * @param encryptedPanKeyEntryData Encrypted PAN Key Entry Data
     */
    public void setEncryptedPANKeyEntryData(String encryptedPanKeyEntryData)
    {
        m_encryptedPanKeyEntryData = encryptedPanKeyEntryData;
    }

    /**
     * Hides a confidential value in text output
     * @param value Value to hide
     * @return null if the value is null, otherwise a fixed placeholder
     */
    private static String mask(String value)
    {
        return (value == null) ? null : "****";
    }

    /**
     * Get the request as a string
     * @return Request as a string 
     */
    @Override
    public String toString()
    {
        // The platform line separator is used, so the output differs between operating systems.
        String s = System.getProperty("line.separator");

        return    "REQUEST:" + s +
        		  "Address" + ": " + m_address + s +
                  "Amount" + ": " + m_amount + s +
                  "AmountUnit" +  ": " + m_amountUnit + s +
                  "AuthCode" + ": " + m_authCode + s +
                  "AutoConfirm" + ": " + m_autoConfirm + s +
                  "BatchReference" + ": " + m_batchReference + s +
                  "CardEaseReference" + ": " + m_cardEaseReference + s +
 				  "GwTransactionId" + ": " + m_transactionId + s +
                  "CardHash" + ": " + m_cardHash + s +
                  "CardHolderAddress" + ": " + m_cardHolderAddress + s +
                  "CardHolderEmailAddress" + ": " + m_cardHolderEmailAddresses + s +
                  "CardHolderName" + ": " + m_cardHolderName + s +
                  "CardHolderPhoneNumbers" + ": " + m_cardHolderPhoneNumbers + s +
                  "CardReference" + ": " + m_cardReference + s +
                  "Contacless" + ": " + m_contactless + s +
                  "CSC" + ": " + mask(m_csc) + s +
                  "CurrencyCode" + ": " + m_currencyCode + s +
                  "DeliveryAddress" + ": " + m_deliveryAddress + s +
                  "DeliveryEmailAddress" + ": " + m_deliveryEmailAddresses + s +
                  "DeliveryName" + ": " + m_deliveryName + s +
                  "DeliveryPhoneNumbers" + ": " + m_deliveryPhoneNumbers + s +
                  "ExpiryDate" + ": " + m_expiryDate + s +
                  "ExpiryDateFormat" + ": " + m_expiryDateFormat + s +
                  "ExtendedProperties" + ": " + m_extendedProperties + s +
                  "FeatureTokens" + ": " + m_featureTokens + s +
                  "ICCFallback" + ": " + m_iccFallback + s +
                  "ICCTags" + ": " + m_iccTags + s +
                  "ICCType" + ": " + m_iccType + s +
                  "InvoiceAddress" + ": " + m_invoiceAddress + s +
                  "InvoiceEmailAddress" + ": " + m_invoiceEmailAddresses + s +
                  "InvoiceName" + ": " + m_invoiceName + s +
                  "InvoicePhoneNumbers" + ": " + m_invoicePhoneNumbers + s +
                  "IssueNumber" + ": " + m_issueNumber + s +
                  "MachineReference" + ": " + m_machineReference + s +
                  "ManualType" + ": " + m_manualType + s +
                  "OfflineDateTime" + ": " + m_offlineDateTime + s +
                  "OfflineDateTimeFormat" + ": " + m_offlineDateTimeFormat + s +
                  "OriginatingIPAddress" + ": " + m_originatingIPAddress + s +
                  "PAN" + ": " + mask(m_pan) + s +
                  "Products" + ": " + m_products + s +
                  "RecurringActionDate" + ": " + m_recurringActionDate + s +
                  "RecurringActionDateFormat" + ": " + m_recurringActionDateFormat + s +
                  "RecurringFinalAmount" + ": " + m_recurringFinalAmount + s +
                  "RecurringFinalAmountUnit" + ": " + m_recurringFinalAmountUnit + s +
                  "RecurringFinalDate" + ": " + m_recurringFinalDate + s +
                  "RecurringFinalDateFormat" + ": " + m_recurringFinalDateFormat + s +
                  "RecurringInitialAmount" + ": " + m_recurringInitialAmount + s +
                  "RecurringInitialAmountUnit" + ": " + m_recurringInitialAmountUnit + s +
                  "RecurringInitialDate" + ": " + m_recurringInitialDate + s +
                  "RecurringInitialDateFormat" + ": " + m_recurringInitialDateFormat + s +
                  "RecurringRegularAmount" + ": " + m_recurringRegularAmount + s +
                  "RecurringRegularAmountUnit" + ": " + m_recurringRegularAmountUnit + s +
                  "RecurringRegularEndDate" + ": " + m_recurringRegularEndDate + s +
                  "RecurringRegularEndDateFormat" + ": " + m_recurringRegularEndDateFormat + s +
                  "RecurringRegularFrequency" + ": " + m_recurringRegularFrequency + s +
                  "RecurringRegularFrequencyRounding" + ": " + m_recurringRegularFrequencyRounding + s +
                  "RecurringRegularMaximumPayments" + ": " + m_recurringRegularMaximumPayments + s +
                  "RecurringRegularStartDate" + ": " + m_recurringRegularStartDate + s +
                  "RecurringRegularStartDateFormat" + ": " + m_recurringRegularStartDateFormat + s +
                  "RequestType" + ": " + m_requestType + s +
                  "SoftwareName" + ": " + m_softwareName + s +
                  "SoftwareVersion" + ": " + m_softwareVersion + s +
                  "StartDate" + ": " + m_startDate + s +
                  "StartDateFormat" + ": " + m_startDateFormat + s +
                  "SubType" + ": " + m_subType + s +
                  "TerminalID" + ": " + m_terminalID + s +
                  "ThreeDSecureCardHolderEnrolled" + ": " + m_3DSecureCardHolderEnrolled + s +
                  "ThreeDSecureECI" + ": " + m_3DSecureECI + s +
                  "ThreeDSecureIAV" + ": " + m_3DSecureIAV + s +
                  "ThreeDSecureIAVAlgorithm" + ": " + m_3DSecureIAVAlgorithm + s +
                  "ThreeDSecureIAVFormat" + ": " + m_3DSecureIAVFormat + s +
                  "ThreeDSecureTransactionStatus" + ": " + m_3DSecureTransactionStatus + s +
                  "ThreeDSecureXID" + ": " + m_3DSecureXID + s +
                  "ThreeDSecureXIDFormat" + ": " + m_3DSecureXIDFormat + s +
                  "Track1" + ": " + mask(m_track1) + s +
                  "Track2" + ": " + mask(m_track2) + s +
                  "Track3" + ": " + mask(m_track3) + s +
                  "TransactionKey" + ": " + mask(m_transactionKey) + s +
                  "UserReference" + ": " + m_userReference + s +
                  "VoiceReferralResult" + ": " + m_voiceReferralResult + s +
                  "VoidReason" + ": " + m_voidReason + s +
                  "ZipCode" + ": " + m_zipCode + s +
                  "ApiKey" + ": " + mask(m_apiKey) + s +
                  "PosGuid" + ": " + m_posGuid + s +
                  "CredentialOnFile" + ": " + m_credentialOnFile + s +
   		 	      "PointOfInteraction" + ": " + m_pointOfInteraction + s;
    }
}
