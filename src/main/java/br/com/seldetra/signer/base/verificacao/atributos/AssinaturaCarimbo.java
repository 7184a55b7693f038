/*
 * Extracts the CAdES validation data carried in one timestamp signer's unsigned attributes:
 * certificate values, CRL values, one basic OCSP response, certificate references, and CRL and
 * OCSP references. The constructor runs the four load methods once, and each one looks up its
 * attribute through findAttributeValue, so the getters return data fixed at construction. Each
 * list starts empty and stays empty when its attribute is missing. An element that fails to decode
 * is skipped without aborting the load, so a list may hold fewer items than the attribute encodes.
 */
package br.com.seldetra.signer.base.verificacao.atributos;

import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.ocsp.RespostaOCSPBasica;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.esf.CrlOcspRef;
import org.bouncycastle.asn1.esf.CrlValidatedID;
import org.bouncycastle.asn1.esf.OcspResponsesID;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.cms.SignerInformation;

/**
 * Classe que abstrai a assinatura de um carimbo de tempo.
 */
public class AssinaturaCarimbo {
	/**
	 * Source of the unsigned attributes, read only by findAttributeValue during construction.
	 */
	private final SignerInformation signerInformation;
	
	//dados da assinatura
	private final X509Certificado signatario;
	private List<X509Certificado> certValues;
	private List<OtherCertID> certificateRefs;
	private List<X509LCR> revocationValues;
	private List<CrlValidatedID> revocationRefs;
	/**
	 * Set from the first OCSP response identifier of the first revocation reference only; null
	 * when that is absent or cannot be decoded.
	 */
	private OcspResponsesID ocspRef;
	/**
	 * Decoded from the first OCSP value of the revocation-values attribute; stays null when there
	 * is none or parsing fails.
	 */
	private RespostaOCSPBasica respostaOCSP;

	/**
	 * The loaders run here so the getters never see uninitialised lists; loadRevocationValues also
	 * sets respostaOCSP and loadRevocationRefs also sets ocspRef.
	 */
	public AssinaturaCarimbo(SignerInformation signerInformation, X509Certificado signatario) throws ExcecaoSigner {
		this.signerInformation = signerInformation;
		this.signatario = signatario;

		loadCertValues();
		loadRevocationValues();
		loadCertificateRefs();
		loadRevocationRefs();
	}
	
	/**
	 * Uses the timestamp's own signer information and certificate as the signer.
	 */
	public AssinaturaCarimbo(Carimbo carimbo) throws ExcecaoSigner {
		this(carimbo.getSignerInformation(), carimbo.getCertificado());
	}

	public X509Certificado getSignatario() {
		return signatario;
	}

	public List<X509Certificado> getCertValues() {
		return certValues;
	}

	public List<OtherCertID> getCertificateRefs() {
		return certificateRefs;
	}

	public List<X509LCR> getRevocationValues() {
		return revocationValues;
	}

	public RespostaOCSPBasica getRespostaOCSP() {
		return respostaOCSP;
	}

	public List<CrlValidatedID> getRevocationRefs() {
		return revocationRefs;
	}

	public OcspResponsesID getOCSPRef() {
		return ocspRef;
	}

	private void loadCertValues() {
		certValues = new ArrayList<X509Certificado>();
		ASN1Encodable attrValCertValues;

		// A missing attribute returns early with certValues empty, not null.
		if ((attrValCertValues = findAttributeValue(PKCSObjectIdentifiers.id_aa_ets_certValues)) == null) return;

		ASN1Sequence seqCertValues = ASN1Sequence.getInstance(attrValCertValues);

		for (int i = 0; i < seqCertValues.size(); i++) {
			try {
				// Each element is re-encoded to bytes and parsed as an X509Certificado; a failing
				// element is dropped and the loop continues.
				certValues.add(new X509Certificado(seqCertValues.getObjectAt(i).toASN1Primitive().getEncoded()));
			} catch (Exception e) {
				// Não foi possível converter bytes para X509Certificado
			}
		}
	}

	private void loadRevocationValues() {
		revocationValues = new ArrayList<X509LCR>();
		ASN1Encodable atributoRevocationValue;

		if ((atributoRevocationValue = findAttributeValue(PKCSObjectIdentifiers.id_aa_ets_revocationValues)) == null) return;

		RevocationValues revValues = RevocationValues.getInstance(atributoRevocationValue);

		for (CertificateList crls : revValues.getCrlVals()) {
			try {
				// Each CRL is re-encoded and parsed with the "BC" provider; a failure drops only
				// that CRL.
				revocationValues.add(new X509LCR(new ByteArrayInputStream(crls.getEncoded()),"BC"));
			} catch (Exception e) {
				// Não foi possível converter bytes para X509LCR
			}
		}

		try {
			// Only the first OCSP value is read; a null or empty array throws inside the try, so
			// respostaOCSP stays null.
			BasicOCSPResponse basicOCSPResponse = revValues.getOcspVals()[0];
			respostaOCSP = new RespostaOCSPBasica(new ByteArrayInputStream(basicOCSPResponse.getEncoded()));
		} catch (Exception e) {
			// Não foi possível converter bytes para RespostaOCSPBasica
		}
	}

	private void loadCertificateRefs() {
		certificateRefs = new ArrayList<OtherCertID>();
		ASN1Encodable attrValSigningCertV2;

		if ((attrValSigningCertV2 = findAttributeValue(PKCSObjectIdentifiers.id_aa_ets_certificateRefs)) == null) return;

		ASN1Sequence seqCertificateRefs = ASN1Sequence.getInstance(attrValSigningCertV2);

		for (int i = 0; i < seqCertificateRefs.size(); i++) {
			try {
				// A malformed element makes getInstance throw and is skipped.
				certificateRefs.add(OtherCertID.getInstance(seqCertificateRefs.getObjectAt(i)));
			} catch (Exception e) {
				// Não foi possível converter bytes para OtherCertID
			}
		}
	}

	private void loadRevocationRefs() {
		revocationRefs = new ArrayList<CrlValidatedID>();
		ASN1Encodable attrValRevocationRefs;

		if ((attrValRevocationRefs = findAttributeValue(PKCSObjectIdentifiers.id_aa_ets_revocationRefs)) == null) return;

		ASN1Sequence seqCrlOcspRefs = ASN1Sequence.getInstance(attrValRevocationRefs);

		for (int i = 0; i < seqCrlOcspRefs.size(); i++) {
			try {
				// Only the first CRL identifier of each CrlOcspRef is kept; a reference without
				// CRL identifiers throws and is skipped.
				revocationRefs.add(CrlOcspRef.getInstance(seqCrlOcspRefs.getObjectAt(i)).getCrlids().getCrls()[0]);
			} catch (Exception e) {
				// Não foi possível converter bytes para CrlOcspRef
			}
		}

		try {
			// The OCSP reference is taken only from the first CrlOcspRef; an empty sequence or a
			// reference without OCSP ids leaves ocspRef null.
			ocspRef = CrlOcspRef.getInstance(seqCrlOcspRefs.getObjectAt(0)).getOcspids().getOcspResponses()[0];
		} catch (Exception e) {
			// Não foi possível converter bytes para CrlOcspRef
		}
	}

	//localiza um atributo não assinado
	private ASN1Encodable findAttributeValue(org.bouncycastle.asn1.ASN1ObjectIdentifier derIDoAtributo) {
		// Returns null when the signer has no unsigned attributes, the OID is absent, or its value
		// set is null; every loader treats null as nothing to load.
		AttributeTable atributosNaoAssinados;

		if ((atributosNaoAssinados = signerInformation.getUnsignedAttributes()) == null) return null;

		Attribute atributo;

		if ((atributo = atributosNaoAssinados.get(derIDoAtributo)) == null || atributo.getAttrValues() == null) return null;

		// Only the first value of the attribute's set is used.
		return atributo.getAttrValues().getObjectAt(0);
	}
}
