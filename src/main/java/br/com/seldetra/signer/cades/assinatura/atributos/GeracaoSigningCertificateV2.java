/*
 * Builds the version-2 signing-certificate attribute. It hashes the signer's certificate with the
 * context's hash algorithm and records that algorithm in an ESSCertIDv2. As with the version-1
 * generator, PBAD profiles add IssuerSerial and other profiles carry only the algorithm and the
 * hash; any failure is mapped to ExcecaoCMS.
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
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;

/**
 * 	Dados responsáveis por gerar o DadosAtributo referente ao atributo id_aa_signingCertificateV2
 *
 */
public class GeracaoSigningCertificateV2 extends GeracaoAtributo{

	public GeracaoSigningCertificateV2(ContextoAssinaturaCMS contextoCMS, ContextoAssinador contextoAssinador,
			CmsSignatureBuilder estrutura, SignerInfoWrapper assinatura, int posicao) {
		super(contextoCMS, contextoAssinador, estrutura, assinatura, posicao);
	}

	@Override
    public Attribute gerarAtributo() throws ExcecaoCMS {
		try{
	    	X509Certificado certificadoAssinador = contextoCMS.getCertificado();
	    	// The issuer name is decoded from the principal's DER encoding to keep the exact
	    	// issuer encoding of the certificate.
	    	X500Name name = X500Name.getInstance(ASN1Primitive.fromByteArray(certificadoAssinador.getX509Certificate().getIssuerX500Principal().getEncoded()));
	    	GeneralName genName = new GeneralName(name);
	    	GeneralNames genNames = new GeneralNames(genName);
	    	IssuerSerial issuerSerial = new IssuerSerial(genNames, new ASN1Integer(certificadoAssinador.getNumeroSerial()));
	    	// One algorithm value drives both the identifier and the hash, so a verifier
	    	// recomputes with the algorithm named in the attribute; SHA-256, for example, gives a
	    	// 32-byte certHash.
	    	AlgoritmoHash algoritmoHash = contextoCMS.getAlgoritmoHash();
	    	// The AlgorithmIdentifier is built from the OID only, with no parameters.
	    	AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(algoritmoHash.getOid());
	    	byte[] hashCertificado = certificadoAssinador.getHashCertificado(algoritmoHash);
	    	ESSCertIDv2 essid;
	    	// The context policy must be set; PBAD profiles (ADRB to ADRA) include issuerSerial,
	    	// and every other profile omits it.
	    	if(contextoCMS.getPoliticaAssinatura().getPerfil().isPBAD()){
	       	   essid = new ESSCertIDv2(algorithmIdentifier, hashCertificado, issuerSerial);
	    	}else{
	    	   essid = new ESSCertIDv2(algorithmIdentifier, hashCertificado);
	    	}
	    	// The array has one element, so only the signer's own certificate is referenced.
	    	SigningCertificateV2 signerAttr = new SigningCertificateV2(new ESSCertIDv2[]{essid});
			DERSet values = new DERSet( signerAttr);
	        return new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, values);
		}catch(Exception e){
			// Errors from name parsing, hashing or encoding all surface under the
			// signingCertificate message key.
			throw new ExcecaoCMS("excecao.signer.cades.signingCertificate", e);
		}

	}

}
