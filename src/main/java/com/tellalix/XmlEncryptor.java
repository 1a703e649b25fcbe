/*
 * Encrypts chosen DOM elements in place. Each element's children are serialized and encrypted with
 * a Triple DES key in CBC mode, then replaced by an EncryptedData fragment in the XML Encryption
 * namespace. That fragment's EncryptedKey carries the same key, wrapped with the certificate's RSA
 * public key. encryptElements creates one key per call and a fresh IV per element, then passes
 * each element to encryptElement, which gets the plaintext from getInnerXml and formats the
 * certificate's issuer and serial with the two helpers. The element itself survives as a shallow
 * copy that keeps its attributes and holds only the encrypted fragment.
 */
package com.tellalix;

import android.text.TextUtils;
import android.util.Base64;

import com.tellalix.internal.XMLWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds only the recipient certificate, so one instance can encrypt any number of element lists.
 */
class XmlEncryptor {

    private X509Certificate certificate;

    XmlEncryptor(X509Certificate certificate) {
        this.certificate = certificate;
    }

    /**
     * Every element in the list shares one DESede key, but the key is RSA-wrapped again inside
     * each element's fragment, so each fragment can be decrypted on its own. Elements are handled
     * in list order, and a failure partway leaves the earlier elements already replaced in their
     * document.
     */
    void encryptElements(ArrayList<Element> nodes) throws CardEaseXmlEncryptionException {
        try {
            //Setup symmetric key
            SecretKey symmetricKey = KeyGenerator.getInstance("DESede").generateKey();
            SecureRandom rnd = new SecureRandom();

            //Encrypt each element, under an IV of its own
            for (Element e : nodes) {
                // Eight bytes matches the DESede block size, which CBC requires for its IV.
                byte[] ivBytes = new byte[8];
                rnd.nextBytes(ivBytes);
                encryptElement(e, symmetricKey, new IvParameterSpec(ivBytes));
            }
        } catch (NoSuchAlgorithmException ex) {
            throw new CardEaseXmlEncryptionException("TripleDES not supported", ex);
        }
    }

    private void encryptElement(Element element, SecretKey symmetricKey, IvParameterSpec iv) throws CardEaseXmlEncryptionException {
        byte[] encryptedKey, xmlBytes, cipherText;
        String xml;

        //Encrypt symmetric key
        try {
            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // Only RSA keys are accepted, and any other key algorithm stops here before the cipher
            // is initialised.
            if (!"RSA".equalsIgnoreCase(certificate.getPublicKey().getAlgorithm())) {
                throw new CardEaseXmlEncryptionException("Unsupported certificate format");
            }
            rsaCipher.init(Cipher.ENCRYPT_MODE, certificate.getPublicKey());
            // PKCS#1 v1.5 padding is randomised, so the wrapped key bytes differ for each element
            // even though the key is the same.
            encryptedKey = rsaCipher.doFinal(symmetricKey.getEncoded());

            //Encrypt Xml
            Cipher symCipher = Cipher.getInstance("DESede/CBC/ISO10126Padding");
            symCipher.init(Cipher.ENCRYPT_MODE, symmetricKey, iv);
            xml = getInnerXml(element);
            xmlBytes = xml.getBytes("UTF-8");
            cipherText = symCipher.doFinal(xmlBytes);

            //Copy IV and cipherText to single array
            byte[] cipherData = new byte[iv.getIV().length + cipherText.length];
            System.arraycopy(iv.getIV(), 0, cipherData, 0, iv.getIV().length);
            System.arraycopy(cipherText, 0, cipherData, iv.getIV().length, cipherText.length);

            //Build encrypted XML fragment
            StringWriter sw = new StringWriter();
            XMLWriter xw = new XMLWriter(sw);

            // The nested KeyInfo/EncryptedKey names the recipient certificate by issuer and serial
            // and holds the wrapped key, while the final CipherData holds the encrypted content.
            xw.writeStartElement("EncryptedData", "http://www.w3.org/2001/04/xmlenc#");
            xw.writeAttributeString("Type", "http://www.w3.org/2001/04/xmlenc#Element");

            xw.writeStartElement("EncryptionMethod");
            xw.writeAttributeString("Algorithm", "http://www.w3.org/2001/04/xmlenc#tripledes-cbc");
            xw.writeEndElement();

            xw.writeStartElement("KeyInfo", "http://www.w3.org/2000/09/xmldsig#");

            xw.writeStartElement("EncryptedKey", "http://www.w3.org/2001/04/xmlenc#");

            xw.writeStartElement("EncryptionMethod");
            xw.writeAttributeString("Algorithm", "http://www.w3.org/2001/04/xmlenc#rsa-1_5");
            xw.writeEndElement();

            xw.writeStartElement("KeyInfo", "http://www.w3.org/2000/09/xmldsig#");
            xw.writeStartElement("X509Data");

            xw.writeStartElement("X509IssuerSerial");
            xw.writeElementString("X509SerialNumber", serialNumberToBytes(certificate.getSerialNumber()));
            xw.writeElementString("X509IssuerName", formatDistinguishedName(certificate.getIssuerX500Principal().getName()));
            xw.writeEndElement();

            xw.writeEndElement(); //X509Data
            xw.writeEndElement(); //KeyInfo
            xw.writeStartElement("CipherData");

            // NO_WRAP keeps the Base64 text on a single line.
            xw.writeElementString("CipherValue", Base64.encodeToString(encryptedKey, Base64.NO_WRAP));
            xw.writeEndElement();  //CipherData
            xw.writeEndElement();  //EncryptedKey
            xw.writeEndElement();  //KeyInfo

            xw.writeStartElement("CipherData");

            xw.writeElementString("CipherValue", Base64.encodeToString(cipherData, Base64.NO_WRAP));
            xw.writeEndElement();  //CipherData
            xw.writeEndElement();  //EncryptedData
            xw.close();

            // The written text is reparsed into a throwaway Document so it can be moved into the
            // target document as a real node.
            Document doc = null;
            try {
                DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                doc = documentBuilder.parse(new InputSource(new StringReader(sw.toString())));
            } catch (Exception ex) {
                throw new CardEaseXmlEncryptionException("Failed to build encrypted XML fragment", ex);
            }

            // adoptNode moves the parsed root into the element's document. The shallow clone keeps
            // the element's name and attributes but none of its children, so the plaintext is
            // dropped once the clone replaces the original.
            Node importedNode = element.getOwnerDocument().adoptNode(doc.getDocumentElement());
            Node parentNode = element.getParentNode();
            Node replacementNode = element.cloneNode(false);
            replacementNode.appendChild(importedNode);
            // A detached element has no parent to be replaced in, so it is rejected, and the
            // adopted fragment is left unattached.
            if (parentNode != null) {
                parentNode.replaceChild(replacementNode, element);
            } else {
                throw new CardEaseXmlEncryptionException("XML node replacement error");
            }
        } catch (IOException ex) {
            throw new CardEaseXmlEncryptionException("Failed to build xml", ex);
        } catch (GeneralSecurityException ex) {
            throw new CardEaseXmlEncryptionException("Failed to encrypt xml", ex);
        } catch (TransformerConfigurationException ex) {
            throw new CardEaseXmlEncryptionException("Failed to initialise XML transformer", ex);
        } catch (TransformerException ex) {
            throw new CardEaseXmlEncryptionException("Failed to transform xml", ex);
        }
    }

    /**
     * Serializes each child node (elements, text and comments alike) into one shared writer with
     * no XML declaration. The result is the element's content without its own start and end tags,
     * and an element with no children gives an empty string.
     */
    private String getInnerXml(Node node) throws TransformerException {
        NodeList children = node.getChildNodes();
        StringWriter writer = new StringWriter();
        Transformer transformer;
        StreamResult streamResult = new StreamResult(writer);
        for (int i = 0; i < children.getLength(); i++) {
            Node childNode = children.item(i);
            transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(childNode), streamResult);
        }
        return streamResult.getWriter().toString();
    }

    /**
     * Adds a space after each separating comma, so "CN=Test,O=Org" becomes "CN=Test, O=Org". Null
     * or empty input returns an empty string.
     */
    private String formatDistinguishedName(String distinguishedName) {
        if (distinguishedName == null || distinguishedName.length() == 0) {
            return "";
        }

        //Split on commas, but ignore escaped commas
        String[] elements = distinguishedName.split("(?<!\\\\)(?:\\\\\\\\)*,");
        return TextUtils.join(", ", elements);
    }

    /**
     * Returns the serial as uppercase hexadecimal padded to whole bytes: 255 gives "FF", and 4095
     * gives "FFF", which is padded to "0FFF".
     */
    private String serialNumberToBytes(BigInteger serialNumber) {
        String serial = serialNumber.toString(16);
        serial = serial.toUpperCase(Locale.US);

        if ((serial.length() % 2) != 0) {
            serial = "0" + serial;
        }

        return serial;
    }
}
