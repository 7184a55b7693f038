/*
 * Builds the version-1 signing-certificate attribute, which binds the SHA-1 hash of the signer's
 * certificate into the signed attributes. For PBAD policy profiles the ESSCertID also carries the
 * issuer name and serial number; for other profiles it carries only the hash. Any failure is
 * wrapped in ExcecaoCMS under one message key.
 */
package br.com.seldetra.signer.cades.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoHash;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;

/**
 * 	Dados responsáveis por gerar o DadosAtributo referente ao atributo id_aa_signingCertificate
 *
 */
public class GeracaoSigningCertificate extends GeracaoAtributo{

	public GeracaoSigningCertificate(ContextoAssinaturaCMS contextoCMS, ContextoAssinador contextoAssinador,
			CmsSignatureBuilder estrutura, SignerInfoWrapper assinatura, int posicao) {
		super(contextoCMS, contextoAssinador, estrutura, assinatura, posicao);
	}

	@Override
    public Attribute gerarAtributo() throws ExcecaoCMS {
		try{
	    	X509Certificado certificadoAssinador = contextoCMS.getCertificado();
	    	// The issuer name is re-parsed from the DER encoding of the X500Principal, so it keeps
	    	// the certificate's exact encoding rather than going through a string form.
	    	X500Name name = X500Name.getInstance(ASN1Primitive.fromByteArray(certificadoAssinador.getX509Certificate().getIssuerX500Principal().getEncoded()));
	    	GeneralName genName = new GeneralName(name);
	    	GeneralNames genNames = new GeneralNames(genName);
	    	// IssuerSerial pairs the issuer, as a single directoryName entry in GeneralNames, with
	    	// the certificate serial number.
	    	IssuerSerial issuerSerial = new IssuerSerial(genNames, new ASN1Integer(certificadoAssinador.getNumeroSerial()));
	    	new ESSCertID(certificadoAssinador.getHashCertificado(AlgoritmoHash.SHA1), issuerSerial);
	    	ESSCertID certID;
	    	// The context policy must be set; ADRB to ADRA make isPBAD true and include
	    	// issuerSerial, while ETSI_B, for example, takes the hash-only branch.
	    	if(contextoCMS.getPoliticaAssinatura().getPerfil().isPBAD()){
	    		certID = new ESSCertID(certificadoAssinador.getHashCertificado(AlgoritmoHash.SHA1), issuerSerial);
	    	}else{
	    		// Without issuerSerial the certificate is identified by its SHA-1 hash alone.
	    		certID = new ESSCertID(certificadoAssinador.getHashCertificado(AlgoritmoHash.SHA1));
	    	}
	    	SigningCertificate signerAttr = new SigningCertificate(certID);
	    	DERSet values = new DERSet(signerAttr);
	        return new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificate, values);
		}catch(Exception e){
			// Any exception, from issuer parsing to hash computation, becomes the same
			// signingCertificate error.
			throw new ExcecaoCMS("excecao.signer.cades.signingCertificate", e);
		}

	}

}
