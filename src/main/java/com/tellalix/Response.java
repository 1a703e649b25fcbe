/*
 * Holds the values read from one XML reply and fills them in from the reply's text.
 * parseResponseXML turns the string into bytes, builds a DOM document and passes its root element
 * to five section parsers. Each parser finds the first element with one tag name anywhere under
 * the root and walks that element's direct children. Child names are compared after toUpperCase,
 * so that matching ignores case, while the section tag names themselves are looked up
 * case-sensitively. Scalar fields start as null, false or an Empty enum value and change only when
 * their element is present; list fields are appended to. Getters return the stored fields
 * themselves, and toString prints them as name/value lines.
 */
package com.tellalix;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Instances come only from the protected constructor, so a subclass or a class in this package
 * creates one and then calls parseResponseXML to fill it. A second call overwrites the scalar
 * fields but appends to the lists again.
 */
public class Response implements Serializable {
	private static final long serialVersionUID = 1L;

	private String m_addressResponseData = null;
	/**
	 * Stays VerificationResult.Empty unless AdditionalVerification has an ADDRESS child; the raw
	 * attribute of that same child goes into m_addressResponseData.
	 */
	private VerificationResult m_addressResult = VerificationResult.Empty;
	
	private String m_amountOnlineApproved = null;

	private String m_acquirerResponseCode = null;
	
	private String m_authCode = null;
	private AuthorisationEntity m_authorisationEntity = AuthorisationEntity.Empty;
	private String m_cardEaseReference = null;
	private String m_cardHash = null;
	private String m_cardReference = null;
	private String m_cardScheme = null;
    private String m_cardSchemeId = null ;
    /**
     * Null until a CARDTOKENS child of CardDetails is read, so getCardTokens can return null; once
     * that child is read, the field holds a new list even if the element has no children.
     */
    private ArrayList<CardToken> m_cardTokens = null ;
	/**
	 * Created here so that parseContactFields can call its setters directly; the field is never
	 * reassigned, so getCardHolderName never returns null.
	 */
	private Name m_cardHolderName = new Name();
	private String m_cscResponseData = null;
	private VerificationResult m_cscResult = VerificationResult.Empty;
    /**
     * Null unless TransactionDetails has a CURRENCYDATA child; toString leaves it out while it is
     * null.
     */
    private CurrencyData m_currencyData = null;
	
	/**
	 * Changed only when the Result element carries a duplicate attribute.
	 */
	private boolean m_duplicate = false;
	
	/**
	 * parseResult appends one entry for each child of ERRORS; nothing clears the list.
	 */
	private List<Error> m_errors = new ArrayList<Error>();

	private String m_expiryDate = null;
	private String m_expiryDateFormat = null;
	private List<ExtendedProperty> m_extendedProperties = new ArrayList<ExtendedProperty>();
	/**
	 * Boxed, but it starts as false and is set only from Boolean.valueOf, which never returns
	 * null, so the getter never yields null; the same holds for m_onlinePinRequired.
	 */
	private Boolean m_fallforwardToContact = false;
	
	/**
	 * Filled by parseCertificationAuthority; each authority object in it also holds the public
	 * keys parsed under it.
	 */
	private List<CertificationAuthority> m_iccCertificationAuthorities = new ArrayList<CertificationAuthority>();
	/**
	 * Both ICC public key flags are true only when their attribute reads "true", in any letter
	 * case.
	 */
	private boolean m_iccPublicKeyClearExisting = false;
	private String m_iccPublicKeyContent = null;
	private boolean m_iccPublicKeyReplaceExisting = false;
	private String m_iccPublicKeyType = null;
	private List<ICCTag> m_iccTags = new ArrayList<ICCTag>();
	private String m_iccType = null;
	private String m_issueNumber = null;
	
	private String m_localDateTime = null;
	private String m_localDateTimeFormat = null;
	private String m_transactionId = null;
	private Boolean m_onlinePinRequired = false;
	
	private String m_originatingIPAddressCity = null;
	private String m_originatingIPAddressContinent = null;
    private String m_originatingIPAddressContinentAlpha2 = null;
	private String m_originatingIPAddressCountry = null;
	private String m_originatingIPAddressCountryAlpha2 = null ;
    private String m_originatingIPAddressCountryCode = null;
	/**
	 * Set from the IsBlackListed and IsKnownProxy attributes of the GEOIP element, together with
	 * m_originatingIPAddressIsKnownProxy.
	 */
	private boolean m_originatingIPAddressIsBlackListed = false;
    private boolean m_originatingIPAddressIsKnownProxy = false;
	private String m_originatingIPAddressRegion = null;
    private String m_originatingIPAddressRegionCode = null;
    private String m_originatingIPAddressZipCode = null;
    
    private String m_par = null;
	private String m_pan =  null;
    /**
     * Set only when parseFundingCard finds every value it needs; otherwise it stays null.
     */
    private FundingCard m_fundingCard = null ;
	/**
	 * Set from the LOCALRESULT text through ResultCode.parse; stays Empty when Result has no such
	 * child.
	 */
	private ResultCode m_resultCode = ResultCode.Empty;
	private String m_startDate = null;
	private String m_startDateFormat = null;
	private String m_userReference = null;
	private String m_utc = null;
	private String m_utcFormat = null;
	private String m_voiceReferralTelephoneNumber = null;
	private String m_zipCodeResponseData = null;
	private VerificationResult m_zipCodeResult = VerificationResult.Empty;
	
	/**
	 * Left null unless Result has a PAYMENTPROVIDERERROR child, which sets both this code and the
	 * description below.
	 */
	private String m_paymentProviderErrorCode ;
	private String m_paymentProviderErrorDescription ;

	/**
	 * Every field gets its start value from its initialiser; parseResponseXML fills them in
	 * afterwards.
	 */
	protected Response() {
	}
	
	public String getAddressResponseData() {
		return m_addressResponseData;
	}
	
	public VerificationResult getAddressResult() {
		return m_addressResult;
	}

	/**
	 * Returns null both when the attribute is missing and when the node has no attributes at all,
	 * as with text nodes, whose getAttributes is null. An attribute that is present but empty
	 * returns "". The name must match exactly, so looking up "raw" does not find "Raw".
	 */
	private static String getAttribute(final Node node, final String name) {
		final NamedNodeMap attributes = node.getAttributes();
		if (attributes == null || attributes.getLength() == 0)
			return null;
		
		final Node item = attributes.getNamedItem(name);
		if (item == null)
			return null;
		
		return item.getNodeValue();
	}
	
	public String getAmountOnlineApproved() {
		return m_amountOnlineApproved;
	}
	
	public String getAcquirerResponseCode() {
		return m_acquirerResponseCode;
	}
	
	public String getAuthCode() {
		return m_authCode;
	}

	public AuthorisationEntity getAuthorisationEntity() {
		return m_authorisationEntity;
	}
	
	public String getCardEaseReference() {
		return m_cardEaseReference;
	}
	
	public String getCardHash() {
		return m_cardHash;
	}
	
	public String getCardReference() {
		return m_cardReference;
	}
	
	public String getCardScheme() {
		return m_cardScheme;
	}

    public String getCardSchemeId() {
        return m_cardSchemeId;
    }
	
    /**
     * Returns the stored list itself, or null when no CARDTOKENS element was read.
     */
    public ArrayList<CardToken> getCardTokens() {
        return m_cardTokens ;
    }
	
	public Name getCardHolderName(){
		return m_cardHolderName;
	}
	
	public String getCSCResponseData() {
		return m_cscResponseData;
	}
	
	public VerificationResult getCSCResult() {
		return m_cscResult;
	}
	
	public CurrencyData getCurrencyData() {
        return m_currencyData;
    }

	public boolean getDuplicate() {
		return m_duplicate;
	}
	
	/**
	 * Returns the live list, so changes a caller makes to it show up in this object and in
	 * toString.
	 */
	public List<Error> getErrors() {
		return m_errors;
	}
	
	public String getExpiryDate() {
		return m_expiryDate;
	}
	
	public String getExpiryDateFormat() {
		return m_expiryDateFormat;
	}
	
	public List<ExtendedProperty> getExtendedProperties() {
		return m_extendedProperties;
	}
	
	public Boolean getFallfowardToContact() {
		return m_fallforwardToContact;
	}
	
	public List<CertificationAuthority> getICCCertificationAuthorities() {
		return m_iccCertificationAuthorities;
	}
	
	public boolean getICCPublicKeyClearExisting() {
		return m_iccPublicKeyClearExisting;
	}
	
	public String getICCPublicKeyContent() {
		return m_iccPublicKeyContent;
	}
	
	public boolean getICCPublicKeyReplaceExisting() {
		return m_iccPublicKeyReplaceExisting;
	}
	
	public String getICCPublicKeyType() {
		return m_iccPublicKeyType;
	}
	
	public List<ICCTag> getICCTags() {
		return m_iccTags;
	}
	
	public String getICCType() {
		return m_iccType;
	}
	
	public String getIssueNumber() {
		return m_issueNumber;
	}
	
	public String getLocalDateTime() {
		return m_localDateTime;
	}
	
	public String getLocalDateTimeFormat() {
		return m_localDateTimeFormat;
	}
	
	public String getTransactionId() {
		return m_transactionId;
	}
	
	public String getOriginatingIPAddressCity() {
		return m_originatingIPAddressCity;
	}
	
	public String getOriginatingIPAddressContinent() {
		return m_originatingIPAddressContinent;
	}
	
    public String getOriginatingIPAddressContinentAlpha2() {
        return m_originatingIPAddressContinentAlpha2;
    }
	
	public String getOriginatingIPAddressCountry() {
		return m_originatingIPAddressCountry;
	}
	
    public String getOriginatingIPAddressCountryAlpha2() {
        return m_originatingIPAddressCountryAlpha2 ;
    }
	
    public String getOriginatingIPAddressCountryCode() {
        return m_originatingIPAddressCountryCode ;
    }
    
	public boolean getOriginatingIPAddressIsBlackListed() {
		return m_originatingIPAddressIsBlackListed ;
	}
	
    public boolean getOriginatingIPAddressIsKnownProxy() {
        return m_originatingIPAddressIsKnownProxy;
    }
    
	public String getOriginatingIPAddressRegion() {
		return m_originatingIPAddressRegion;
	}
	
    public String getOriginatingIPAddressRegionCode() {
        return m_originatingIPAddressRegionCode;
    }
	
    public String getOriginatingIPAddressZipCode() {
        return m_originatingIPAddressZipCode ;
    }
    
	public String getPAR() {
		return m_par;
	}

	public String getPAN() {
		return m_pan;
	}

    public FundingCard getFundingCard(){
        return m_fundingCard ;
    }
    
	public ResultCode getResultCode() {
		return m_resultCode;
	}
	
	
	
	public String getStartDate() {
		return m_startDate;
	}
	
	public String getStartDateFormat() {
		return m_startDateFormat;
	}
	
	/**
	 * Returns the value of the first direct child that is a text node, not the joined text of all
	 * descendants that the DOM Node.getTextContent gives. For <A>x<B/>y</A> it returns "x"; for
	 * <A><B>x</B></A> it returns null because x sits under B. Text in a CDATA section has a
	 * different node type and is not returned. Whitespace before a child element counts as text,
	 * so <A> <B/></A> returns the spaces.
	 */
	private static String getTextContent(final Node node) {
		final NodeList children = node.getChildNodes();
		if (children == null || children.getLength() == 0)
			return null;
		
		for (int i = 0; i < children.getLength(); ++i) {
			final Node child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE)
				return child.getNodeValue();			
		}
		
		return null;
	}

	public Boolean getOnlinePinRequired(){
		return m_onlinePinRequired;
    }
	
    public String getUserReference() {
		return m_userReference;
	}

	public String getUTC() {
		return m_utc;
	}

	public String getUTCFormat() {
		return m_utcFormat;
	}
	
	public String getVoiceReferralTelephoneNumber() {
		return m_voiceReferralTelephoneNumber;
	}
	
	public String getZipCodeResponseData() {
		return m_zipCodeResponseData;
	}
	
	public VerificationResult getZipCodeResult() {
		return m_zipCodeResult;
	}
	
	public String getPaymentProviderErrorCode(){
		return m_paymentProviderErrorCode;
	}
	
	public String getPaymentProviderErrorDescription(){
		return m_paymentProviderErrorDescription;
	}

	/**
	 * Reads only ADDRESS, ZIP and CSC children. Each one sets both a parsed result from its text
	 * and the raw attribute, so a child without raw sets its data field to null. If the same child
	 * appears twice, the later one wins.
	 */
	private void parseAdditionalVerfication(final Element root) {
		final NodeList responses = root.getElementsByTagName("AdditionalVerification");
		if (responses == null || responses.getLength() == 0)
			return;
		
		final NodeList fields = responses.item(0).getChildNodes();
		if (fields == null || fields.getLength() == 0)
			return;
		
		for (int i = 0; i < fields.getLength(); ++i) {
			final Node field = fields.item(i);
			// Whitespace between elements arrives as text nodes named #text, which match no branch
			// and are passed over.
			final String nodeName = field.getNodeName().toUpperCase();
			if (nodeName.equals("ADDRESS")) {
				m_addressResult = VerificationResult.parse(getTextContent(field));
				m_addressResponseData = getAttribute(field, "raw");
			} else if (nodeName.equals("ZIP")) {
				m_zipCodeResult = VerificationResult.parse(getTextContent(field));
				m_zipCodeResponseData = getAttribute(field, "raw");
			} else if (nodeName.equals("CSC")) {
				m_cscResult = VerificationResult.parse(getTextContent(field));
				m_cscResponseData = getAttribute(field, "raw");
			}
		}
	}
	
	/**
	 * Reads the first CardDetails element found anywhere under the root, in document order, and
	 * acts on each direct child. CONTACT, ICC and FUNDINGCARD go to their own parsers, while
	 * CARDTOKENS is handled here.
	 */
	private void parseCardDetails(final Element root) {
		final NodeList responses = root.getElementsByTagName("CardDetails");
		if (responses == null || responses.getLength() == 0)
			return;
		
		final NodeList fields = responses.item(0).getChildNodes();
		if (fields == null || fields.getLength() == 0)
			return;
		
		for (int i = 0; i < fields.getLength(); ++i) {
			final Node field = fields.item(i);
			final String nodeName = field.getNodeName().toUpperCase();
			if (nodeName.equals("CARDREFERENCE")) {
				m_cardReference = getTextContent(field);
			} else if (nodeName.equals("CARDHASH")) {
				m_cardHash = getTextContent(field);
			} else if(nodeName.equals("PAN")) {
				m_pan = getTextContent(field);
			} else if(nodeName.equals("PAR")) {
				m_par = getTextContent(field);
			} else if (nodeName.equals("EXPIRYDATE")) {
				// The format attribute is read separately from the text, so a date without a
				// format attribute is stored next to a null format.
				m_expiryDateFormat = getAttribute(field, "format");
				m_expiryDate = getTextContent(field);
			} else if (nodeName.equals("STARTDATE")) {
				m_startDateFormat = getAttribute(field, "format");
				m_startDate = getTextContent(field);
			} else if (nodeName.equals("ISSUENUMBER")) {
				m_issueNumber = getTextContent(field);
			} else if (nodeName.equals("CARDSCHEME")) {
				final NodeList schemes = field.getChildNodes();
				// An empty CardScheme element is skipped before its id is read, so <CardScheme
				// id="3"/> leaves m_cardSchemeId unchanged. The id is read only when the element
				// has some child node, whitespace included.
				if (schemes == null || schemes.getLength() == 0)
					continue;
                // parse card scheme id
                String cardSchemeId = getAttribute(field, "id") ;
                // An empty id is ignored, so the value already held, null at first, is kept.
                if( cardSchemeId != null && !(cardSchemeId.isEmpty()))
                    m_cardSchemeId = cardSchemeId ;
				// With several Description children the last one wins; with none, m_cardScheme
				// keeps its value.
				for (int j = 0; j < schemes.getLength(); ++j) {
					final Node scheme = schemes.item(j);
					if (scheme.getNodeName().toUpperCase().equals("DESCRIPTION"))
						m_cardScheme = getTextContent(scheme);
				}
			} else if (nodeName.equals("CONTACT")) {
				parseContactFields(field);
			} else if (nodeName.equals("ICC")) {
				parseICCTags(field);
			} else if (nodeName.equals("FUNDINGCARD")) {
                parseFundingCard(field);
            } else if (nodeName.equals("CARDTOKENS")) {
                // Each CardTokens element replaces the whole list instead of adding to it; every
                // direct child node is passed to parseCardToken.
                final NodeList cardTokenNodes = field.getChildNodes();
                m_cardTokens = new ArrayList<CardToken>();
                for (int j = 0; j < cardTokenNodes.getLength(); ++j) {
                    CardToken cardToken = parseCardToken(cardTokenNodes.item(j)) ;
                    if (cardToken != null)
                        m_cardTokens.add(cardToken);
                }
            }
		}
	}

    /**
     * Builds a token from the alg and kid attributes and the first direct text, any of which may
     * be null. It returns null only for a null node.
     */
    private CardToken parseCardToken(Node cardTokenNode) {
        if( cardTokenNode == null) 
            return null;

        String alg = getAttribute(cardTokenNode, "alg");
        String kid = getAttribute(cardTokenNode, "kid");
        String tval = getTextContent(cardTokenNode);
        return new CardToken(alg,kid,tval);
    }
	
    /**
     * Gathers the funding card's values in locals and builds a FundingCard only at the end, so a
     * card with missing values never replaces m_fundingCard. A repeated child overwrites the
     * earlier local. It returns with no change when the element has no children.
     */
    private void parseFundingCard(Node cardNode) {

        final NodeList nodes = cardNode.getChildNodes();
        if (nodes == null || nodes.getLength() == 0)
            return;

        String cardReference = "" ;
        String cardHash = "" ;
        String pan = "" ;
        String expiryDate = "" ;
        String expiryDateFormat = "" ;
        // Stays null when there is no CardTokens child, and is then passed to FundingCard as null.
        ArrayList<CardToken> cardTokens = null; 

        for (int i = 0; i < nodes.getLength(); ++i) {
            final Node node = nodes.item(i);
            // Only these five kinds of child are read here; any other child, such as a PAR, is
            // passed over.
            final String nodeName = node.getNodeName().toUpperCase();
			if (nodeName.equals("CARDREFERENCE")) {
                cardReference = getTextContent(node) ;
			} else if (nodeName.equals("CARDHASH")) {
				cardHash = getTextContent(node);
			} else if(nodeName.equals("PAN")) {
				pan = getTextContent(node);
			} else if (nodeName.equals("EXPIRYDATE")) {
				expiryDateFormat = getAttribute(node, "format");
				expiryDate = getTextContent(node);
			} else if (nodeName.equals("CARDTOKENS")) {
                final NodeList cardTokenNodes = node.getChildNodes();
                cardTokens = new ArrayList<CardToken>();
                for (int j = 0; j < cardTokenNodes.getLength(); ++j) {
                    CardToken cardToken = parseCardToken(cardTokenNodes.item(j)) ;
                    if (cardToken != null)
                        cardTokens.add(cardToken);
                }
            }
        }

        // The funding card is kept only when all five values are non-null and non-empty.
        // getTextContent and getAttribute can return null, so each value is checked for null
        // before isEmpty. An absent element keeps its "" default, which only skips the funding card.
        if ( cardReference != null && ! cardReference.isEmpty() && 
             cardHash != null && !cardHash.isEmpty() && 
             pan != null && !pan.isEmpty() && 
             expiryDate != null && !expiryDate.isEmpty() && 
             expiryDateFormat != null && !expiryDateFormat.isEmpty()) {

            m_fundingCard = new FundingCard(cardReference,
                                            cardHash,pan,
                                            expiryDate,
                                            expiryDateFormat,
                                            cardTokens);
         }

        
    }

	/**
	 * The authority is added to the list before its children are read. The list holds a reference
	 * to the same object, so public keys that parsePublicKey adds afterwards can be seen through
	 * getICCCertificationAuthorities. The description and rid attributes may be null.
	 */
	private void parseCertificationAuthority(final Node caNode) {
		final String description = getAttribute(caNode, "description");
		final String rid = getAttribute(caNode, "rid");
		
		final CertificationAuthority ca = new CertificationAuthority(description, rid);
		m_iccCertificationAuthorities.add(ca);
		
		final NodeList nodes = caNode.getChildNodes();
		if (nodes == null || nodes.getLength() == 0)
			return;
		
		for (int i = 0; i < nodes.getLength(); ++i) {
			final Node node = nodes.item(i);
			if (node.getNodeName().toUpperCase().equals("PUBLICKEY")) {
				parsePublicKey(node, ca);
			}
		}
	}
	
	/**
	 * Adds one ExtendedProperty for each direct child node, in document order, pairing the id
	 * attribute with the first direct text. New entries go after any already present, and
	 * duplicate ids are kept.
	 */
	private void parseExtendedPropertyList(final Node listNode) {
		final NodeList nodes = listNode.getChildNodes();
		if (nodes == null || nodes.getLength() == 0)
			return;
		
		for (int i = 0; i < nodes.getLength(); ++i) {
			final Node node = nodes.item(i);
			final String id = getAttribute(node, "id");
			final String value = getTextContent(node);
			m_extendedProperties.add(new ExtendedProperty(id, value));
		}
	}

	/**
	 * Uses only the first ICCPublicKeys element: it reads four attributes first, then each
	 * CERTIFICATIONAUTHORITY child.
	 */
	private void parseICCPublicKeys(final Element root) {
		final NodeList responses = root.getElementsByTagName("ICCPublicKeys");
		if (responses == null || responses.getLength() == 0)
			return;

		m_iccPublicKeyType = getAttribute(responses.item(0), "type");
		m_iccPublicKeyContent = getAttribute(responses.item(0), "content");
		// Boolean.valueOf gives true only for "true" in any letter case and false for null, so a
		// missing attribute, "1" or "yes" all mean false.
		m_iccPublicKeyClearExisting = Boolean.valueOf(getAttribute(responses.item(0), "clearexisting"));
		m_iccPublicKeyReplaceExisting = Boolean.valueOf(getAttribute(responses.item(0), "replaceexisting"));
		
		final NodeList fields = responses.item(0).getChildNodes();
		if (fields == null || fields.getLength() == 0)
			return;
		
		for (int i = 0; i < fields.getLength(); ++i) {
			final Node field = fields.item(i);
			final String nodeName = field.getNodeName().toUpperCase();
			if (nodeName.equals("CERTIFICATIONAUTHORITY")) {
				parseCertificationAuthority(field);
			}
		}
	}
	
	/**
	 * Looks only at NAME children of the Contact element and copies TITLE, FIRSTNAME, INITIALS and
	 * LASTNAME into the shared m_cardHolderName. It uses the DOM Node.getTextContent, which joins
	 * the text of all descendants and gives "" for an empty element instead of null. With several
	 * NAME children, later parts overwrite earlier ones.
	 */
	private void parseContactFields(Node contactNode) {
		
		for(int i=0; i<contactNode.getChildNodes().getLength(); i++){
			Node contactNamesNode = contactNode.getChildNodes().item(i);
			final String contactNameNodeName = contactNamesNode.getNodeName().toUpperCase();
			if (contactNameNodeName.equals("NAME")) {
			
				for(int j=0; j<contactNamesNode.getChildNodes().getLength(); j++){
				
				Node contactName = contactNamesNode.getChildNodes().item(j);
				final String contactNameNames = contactName.getNodeName().toUpperCase();
				
					if (contactNameNames.equals("TITLE")) {
						m_cardHolderName.setTitle(contactName.getTextContent());
					} else if (contactNameNames.equals("FIRSTNAME")) {
						m_cardHolderName.setFirstName(contactName.getTextContent());
					} else if (contactNameNames.equals("INITIALS")) {
						m_cardHolderName.setInitials(contactName.getTextContent());
					} else if (contactNameNames.equals("LASTNAME")) {
						m_cardHolderName.setLastName(contactName.getTextContent());
					}
				}	
			}	
		}
	}
	
	/**
	 * Sets m_iccType before the empty check, so an ICC element with no children still sets it.
	 * After that it appends one ICCTag for each direct child node to any tags already held.
	 */
	private void parseICCTags(final Node iccTagsNode) {
		m_iccType = getAttribute(iccTagsNode, "type");
		
		final NodeList nodes = iccTagsNode.getChildNodes();
		if (nodes == null || nodes.getLength() == 0)
			return;
		
		for (int i = 0; i < nodes.getLength(); ++i) {
			final Node tagNode = nodes.item(i);
			final String tagId = getAttribute(tagNode, "tagid");
			final String tagType = getAttribute(tagNode, "type");
			final String tagValue = getTextContent(tagNode);
			// A tag with no type attribute uses the two-argument constructor; otherwise the type
			// string goes through ICCTagValueType.parse first.
			if (tagType == null)
				m_iccTags.add(new ICCTag(tagId,tagValue));
			else
				m_iccTags.add(new ICCTag(tagId, ICCTagValueType.parse(tagType), tagValue));
		}
		
	}
	
	/**
	 * Static because it only changes the authority passed in. The key is attached to parentCA
	 * before its fields are set, and the setters then fill that same object. A child that is
	 * absent leaves its setter uncalled.
	 */
	private static void parsePublicKey(final Node pkNode, final CertificationAuthority parentCA) {
		final String index = getAttribute(pkNode, "index");
		final String hash = getAttribute(pkNode, "hash");
		final String hashAlgorithm = getAttribute(pkNode, "hashalgorithm");
		
		final PublicKey pk = new PublicKey(index, hash, hashAlgorithm);
		parentCA.addPublicKey(pk);
		
		final NodeList nodes = pkNode.getChildNodes();
		if (nodes == null || nodes.getLength() == 0)
			return;
		
		for (int i = 0; i < nodes.getLength(); ++i) {
			final Node node = nodes.item(i);
			final String nodeName = node.getNodeName().toUpperCase();
			if (nodeName.equals("ALGORITHM")) {
				pk.setAlgorithm(getTextContent(node));
			} else if (nodeName.equals("MODULUS")) {
				pk.setModulus(getTextContent(node));
			} else if (nodeName.equals("EXPONENT")) {
				pk.setExponent(getTextContent(node));
			} else if (nodeName.equals("VALIDFROM")) {
				// For VALIDFROM and VALIDTO both the text and the format attribute are stored, and
				// either may be null.
				pk.setValidFromDate(getTextContent(node));
				pk.setValidFromDateFormat(getAttribute(node, "format"));
			} else if (nodeName.equals("VALIDTO")) {
				pk.setValidToDate(getTextContent(node));
				pk.setValidToDateFormat(getAttribute(node, "format"));
			}
		}
	}
	
	/**
	 * Throws CardEaseXMLResponseException, wrapping the cause, for an unknown declared encoding, a
	 * parser configuration error, malformed XML or a read failure. Runtime exceptions from the
	 * section parsers, such as NumberFormatException from currencyExponent, are not wrapped and
	 * reach the caller.
	 */
	protected void parseResponseXML(final String response) throws CardEaseXMLResponseException {
		ByteArrayInputStream stream = null;
		// The pattern must match at the start of the string (lookingAt(), not find()), so the declared
		// encoding is used only when the response starts with an XML declaration carrying a quoted
		// encoding. DOTALL lets the trailing ".*" run across every following line to the last "?>"
		// in the document. The lazy group stops at the first closing quote, so encoding="UTF-8"
		// yields "UTF-8".
		Pattern pattern = Pattern.compile("<[?]xml version=\"1.0\" encoding=\"(.*?)\".*[?]>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
		Matcher matcher = pattern.matcher(response);
		
		// For a reply that begins <?xml version="1.0" encoding="ISO-8859-1"?>, the string is
		// encoded with ISO-8859-1. The pattern does not match a declaration with single quotes,
		// with version 1.1 or with leading whitespace, so such a reply takes the else branch.
		if (matcher.lookingAt()) {
			try {
				// getBytes throws UnsupportedEncodingException for a charset name the runtime does
				// not know.
				stream = new ByteArrayInputStream(response.getBytes(matcher.group(1)));
			} catch (UnsupportedEncodingException e) {
				throw new CardEaseXMLResponseException("Unsupported encoding found in XML", e);
			}
		} else {
			// With no matching declaration, the platform default charset is used.
			stream = new ByteArrayInputStream(response.getBytes());
		}
		
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Refuse external entities where the parser supports switching them off
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (final ParserConfigurationException e) {
			// parser does not know these features; keep its defaults
		}
		DocumentBuilder builder;
		try {
			// The builder is created after setFeature so that it uses those settings.
			builder = factory.newDocumentBuilder();
		} catch (final ParserConfigurationException e) {
			throw new CardEaseXMLResponseException("Unable to parse XML due to configuration problem", e);
		}

		Document doc;
		try {
			doc = builder.parse(stream);
		} catch (SAXException e) {
			throw new CardEaseXMLResponseException("Unable to parse XML", e);
		} catch (IOException e) {
			throw new CardEaseXMLResponseException("Unable to read XML", e);
		}
		
		final Element root = doc.getDocumentElement();
		if (root == null)
			throw new CardEaseXMLResponseException("Response not found");
		
		// The five section parsers write separate sets of fields, so their order does not change
		// the result. A section that is absent leaves its fields as they were. If one parser
		// throws, fields set by the earlier ones keep their values.
		parseTransactionDetails(root);
		parseResult(root);
		parseCardDetails(root);
		parseAdditionalVerfication(root);
		parseICCPublicKeys(root);
	}

	/**
	 * Reads the first Result element: first its duplicate attribute, then each known child.
	 * LOCALRESULT and AUTHORISATIONENTITY go through the enum parse methods; the other values are
	 * kept as text.
	 */
	private void parseResult(final Element root) {
		final NodeList responses = root.getElementsByTagName("Result");
		if (responses == null || responses.getLength() == 0)
			return;
		
		final String duplicate = getAttribute(responses.item(0), "duplicate");
		// Only a present attribute changes the flag, so a missing one keeps the current value.
		if (duplicate != null)
			m_duplicate = Boolean.valueOf(duplicate);
		
		final NodeList fields = responses.item(0).getChildNodes();
		if (fields == null || fields.getLength() == 0)
			return;
		
		for (int i = 0; i < fields.getLength(); ++i) {
			final Node field = fields.item(i);
			final String nodeName = field.getNodeName().toUpperCase();
			if (nodeName.equals("LOCALRESULT")) {
				m_resultCode = ResultCode.parse(getTextContent(field));
			} else if (nodeName.equals("AUTHORISATIONENTITY")) {
				m_authorisationEntity = AuthorisationEntity.parse(getTextContent(field));
			} else if (nodeName.equals("AMOUNTONLINEAPPROVED")) {
				m_amountOnlineApproved = getTextContent(field);
			} else if (nodeName.equals("AUTHCODE")) {
				m_authCode = getTextContent(field);
			} else if (nodeName.equals("FALLFORWARDTOCONTACT")) {
				String FFC = getTextContent(field);
				// An element with no direct text keeps the current value, and any text other than
				// "true", in any letter case, gives false; the same applies to ONLINEPINREQUIRED.
				if(FFC != null){
					m_fallforwardToContact = Boolean.valueOf(FFC);
				}
			} else if (nodeName.equals("ONLINEPINREQUIRED")) {
				String OPR = getTextContent(field);
				if(OPR != null){
					m_onlinePinRequired = Boolean.valueOf(OPR);
				}
			} else if (nodeName.equals("REFERRALTELEPHONENUMBER")) {
				m_voiceReferralTelephoneNumber = getTextContent(field);
			} else if (nodeName.equals("ERRORS")) {
				final NodeList errorsNode = field.getChildNodes();
				if (errorsNode == null || errorsNode.getLength() == 0)
					continue;
	
				// Each direct child of Errors adds one Error, with the code attribute passed to
				// ErrorCode.parse as read. Errors from earlier parses stay in the list.
				for (int j = 0; j < errorsNode.getLength(); ++j) {
					final Node errorNode = errorsNode.item(j);
					final String code = getAttribute(errorNode, "code");
					final String error = getTextContent(errorNode);
					m_errors.add(new Error(ErrorCode.parse(code), error));
				}
			} else if (nodeName.equals("ACQUIRERRESPONSECODE")) {
				m_acquirerResponseCode = getTextContent(field);
			}else if(nodeName.equals("PAYMENTPROVIDERERROR")){
				// The code and the description are read independently, so either may be null while
				// the other is set.
				m_paymentProviderErrorCode = getAttribute(field, "code");
				m_paymentProviderErrorDescription = getTextContent(field);
			}
		}
	}
	
	/**
	 * Reads the first TransactionDetails element. REFERENCE fills the user reference and
	 * GWTRANSACTIONID the transaction id, while GEOIP and CURRENCYDATA are read here from their
	 * attributes and children.
	 */
	private void parseTransactionDetails(final Element root) {
		final NodeList responses = root.getElementsByTagName("TransactionDetails");
		if (responses == null || responses.getLength() == 0)
			return;
		
		final NodeList fields = responses.item(0).getChildNodes();
		if (fields == null || fields.getLength() == 0)
			return;
		
		for (int i = 0; i < fields.getLength(); ++i) {
			final Node field = fields.item(i);
			final String nodeName = field.getNodeName().toUpperCase();
			if (nodeName.equals("REFERENCE")) {
				m_userReference = getTextContent(field);
			} else if (nodeName.equals("CARDEASEREFERENCE")) {
				m_cardEaseReference = getTextContent(field);
			} else if (nodeName.equals("GWTRANSACTIONID")) {
				m_transactionId = getTextContent(field);
			} else if (nodeName.equals("LOCALDATETIME")) {
				m_localDateTimeFormat = getAttribute(field, "format");
				m_localDateTime = getTextContent(field);
			} else if (nodeName.equals("UTC")) {
				m_utcFormat = getAttribute(field, "format");
				m_utc = getTextContent(field);
			} else if (nodeName.equals("EXTENDEDPROPERTYLIST")) {
				parseExtendedPropertyList(field);
            } else if (nodeName.equals("GEOIP")) {
                final NodeList geoIPProperties = field.getChildNodes();
                // Attribute names must match exactly, so IsBlackListed and IsKnownProxy need this
                // capitalisation; an absent value, or any value other than "true", gives false.
                m_originatingIPAddressIsBlackListed = Boolean.valueOf(getAttribute(field, "IsBlackListed"));
                m_originatingIPAddressIsKnownProxy = Boolean.valueOf(getAttribute(field, "IsKnownProxy"));
                for (int j = 0; j < geoIPProperties.getLength(); ++j) {
                    final Node propertyNode = geoIPProperties.item(j);
                    final String propertyNodeName = propertyNode.getNodeName().toUpperCase();
                    if (propertyNodeName.equals("CITY")) {
                        m_originatingIPAddressCity = getTextContent(propertyNode);
                    } else if (propertyNodeName.equals("CONTINENT")) {
                        m_originatingIPAddressContinent = getTextContent(propertyNode);
                        m_originatingIPAddressContinentAlpha2 = getAttribute(propertyNode, "alpha2") ;
                    } else if (propertyNodeName.equals("COUNTRY")) {
                        m_originatingIPAddressCountry = getTextContent(propertyNode);
                        m_originatingIPAddressCountryAlpha2 = getAttribute(propertyNode, "alpha2") ;
                        m_originatingIPAddressCountryCode = getAttribute(propertyNode,"code") ;
                    } else if (propertyNodeName.equals("REGION")) {
                        m_originatingIPAddressRegion = getTextContent(propertyNode);
                        m_originatingIPAddressRegionCode = getAttribute(propertyNode,"code");
                    } else if (propertyNodeName.equals("ZIPCODE")) {
                        m_originatingIPAddressZipCode = getTextContent(propertyNode);
                    }
                }
			} else if (nodeName.equals("CURRENCYDATA")) {
				// Code, symbol and alpha are kept as strings and may each be null.
				String currencyCode = getAttribute(field, "currencyCode") ;
				String currencySymbol = getAttribute(field, "currencySymbol");
				String currencyAlpha = getAttribute(field, "currencyAlpha");
				// currencyExponent must be present and a decimal integer. Integer.valueOf throws
				// NumberFormatException for null or for text such as "2.0", while
				// currencyExponent="2" gives 2.
				int currencyExponent = Integer.valueOf(getAttribute(field, "currencyExponent"));
				m_currencyData = new CurrencyData(currencyCode, currencySymbol, currencyAlpha, currencyExponent);
			}
		}
	}
	
	/**
	 * Writes "RESPONSE:" and then one "Name: value" line per field, each ended by the system line
	 * separator, so the output differs between platforms. Null fields print as the word null and
	 * lists use their own toString. Currency data is the only field whose line is left out when it
	 * is null.
	 */
	public String toString() {
		final String newLine = System.getProperty("line.separator");
		final StringBuilder sb = new StringBuilder();
		sb.append("RESPONSE:").append(newLine);
		sb.append("AddressResponseData").append(": ").append(m_addressResponseData).append(newLine);
		sb.append("AddressResult").append(": ").append(m_addressResult).append(newLine);
		sb.append("AmountOnlineApproved").append(": ").append(m_amountOnlineApproved).append(newLine);
		sb.append("AuthCode").append(": ").append(m_authCode).append(newLine);
		sb.append("AuthorisationEntity").append(": ").append(m_authorisationEntity).append(newLine);
		sb.append("CardEaseReference").append(": ").append(m_cardEaseReference).append(newLine);
		sb.append("CardHash").append(": ").append(m_cardHash).append(newLine);
		sb.append("CardReference").append(": ").append(m_cardReference).append(newLine);
		sb.append("CardScheme").append(": ").append(m_cardScheme).append(newLine);
		sb.append("CSCResponseData").append(": ").append(m_cscResponseData).append(newLine);
		sb.append("CSCResult").append(": ").append(m_cscResult).append(newLine);
        if( m_currencyData != null ){
            sb.append("CurrencyData").append(": ").append(m_currencyData).append(newLine);
         }
		sb.append("Duplicate").append(": ").append(m_duplicate).append(newLine);
		sb.append("Errors").append(": ").append(m_errors).append(newLine);
		sb.append("ExpiryDate").append(": ").append(m_expiryDate).append(newLine);
		sb.append("ExpiryDateFormat").append(": ").append(m_expiryDateFormat).append(newLine);
		sb.append("ExtendedProperties").append(": ").append(m_extendedProperties).append(newLine);
		sb.append("FallforwardToContact").append(": ").append(m_fallforwardToContact).append(newLine);
		sb.append("ICCCertificationAuthorities").append(": ").append(m_iccCertificationAuthorities).append(newLine);
		sb.append("ICCPublicKeyClearExisting").append(": ").append(m_iccPublicKeyClearExisting).append(newLine);
		sb.append("ICCPublicKeyContent").append(": ").append(m_iccPublicKeyContent).append(newLine);
		sb.append("ICCPublicKeyReplaceExisting").append(": ").append(m_iccPublicKeyReplaceExisting).append(newLine);
		sb.append("ICCPublicKeyType").append(": ").append(m_iccPublicKeyType).append(newLine);
		sb.append("ICCTags").append(": ").append(m_iccTags).append(newLine);
		sb.append("ICCType").append(": ").append(m_iccType).append(newLine);
		sb.append("IssueNumber").append(": ").append(m_issueNumber).append(newLine);
		sb.append("LocalDateTime").append(": ").append(m_localDateTime).append(newLine);
		sb.append("LocalDateTimeFormat").append(": ").append(m_localDateTimeFormat).append(newLine);
		sb.append("OriginatingIPAddressCity").append(": ").append(m_originatingIPAddressCity).append(newLine);
        sb.append("OnlinePinRequired").append(": ").append(m_onlinePinRequired).append(newLine);
        sb.append("OriginatingIPAddressContinent").append(": ").append(m_originatingIPAddressContinent).append(newLine);
        sb.append("OriginatingIPAddressContinentAlpha2").append(": ").append(m_originatingIPAddressContinentAlpha2).append(newLine);
        sb.append("OriginatingIPAddressCountry").append(": ").append(m_originatingIPAddressCountry).append(newLine);
        sb.append("OriginatingIPAddressCountryAlpha2").append(": ").append(m_originatingIPAddressCountryAlpha2).append(newLine);
        sb.append("OriginatingIPAddressCountryCode").append(": ").append(m_originatingIPAddressCountryCode).append(newLine);
        sb.append("OriginatingIPAddressIsBlackListed").append(": ").append(m_originatingIPAddressIsBlackListed).append(newLine);
        sb.append("OriginatingIPAddressIsKnownProxy").append(": ").append(m_originatingIPAddressIsKnownProxy).append(newLine);
        sb.append("OriginatingIPAddressRegion").append(": ").append(m_originatingIPAddressRegion).append(newLine);
        sb.append("OriginatingIPAddressRegionCode").append(": ").append(m_originatingIPAddressRegionCode).append(newLine);
        sb.append("OriginatingIPAddressZipCode").append(": ").append(m_originatingIPAddressZipCode).append(newLine);
        sb.append("PAR").append(": ").append(m_par).append(newLine);
		sb.append("PAN").append(": ").append(m_pan).append(newLine);
        sb.append("Funding Card").append(": ").append(m_fundingCard).append(newLine);
		sb.append("ResultCode").append(": ").append(m_resultCode).append(newLine);
		sb.append("StartDate").append(": ").append(m_startDate).append(newLine);
		sb.append("StartDateFormat").append(": ").append(m_startDateFormat).append(newLine);
		sb.append("UserReference").append(": ").append(m_userReference).append(newLine);
		sb.append("UTC").append(": ").append(m_utc).append(newLine);
		sb.append("UTCFormat").append(": ").append(m_utcFormat).append(newLine);
		sb.append("VoiceReferralTelephoneNumber").append(": ").append(m_voiceReferralTelephoneNumber).append(newLine);
		sb.append("ZipCodeResponseData").append(": ").append(m_zipCodeResponseData).append(newLine);
		sb.append("ZipCodeResult").append(": ").append(m_zipCodeResult).append(newLine);
		return sb.toString();
	}
}
