/*
 * For PADES policies, loads the stored LPA signature (a CMS signed-data), takes its first signer,
 * and rebuilds it with unsigned attributes holding certificate values and revocation values. The
 * rebuilt structure is returned as a ContentInfo inside the PBAD LPA signature attribute. A fresh
 * ContextoAssinaturaCMS is made for the LPA signer's certificate, copying policy and hash
 * algorithm from the outer context. That context is first checked for a chain ending at a
 * self-signed root and CRLs matching that chain one-to-one, and only then passed to
 * GeracaoCertValues and GeracaoRevocationValues. Every failure becomes ExcecaoCMS; other standards
 * get null.
 */
package br.com.seldetra.signer.cades.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.lpa.GerenciadorLPA;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.X509LCRInfo;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

public class GeracaoPBADLPASignature extends GeracaoAtributo {

	public GeracaoPBADLPASignature(ContextoAssinaturaCMS contextoCMS, ContextoAssinador contextoAssinador,
			CmsSignatureBuilder estrutura, SignerInfoWrapper assinatura, int posicao) {
		super(contextoCMS, contextoAssinador, estrutura, assinatura, posicao);
	}

	@Override
	public Attribute gerarAtributo() throws ExcecaoCMS {

		if (contextoCMS.getPoliticaAssinatura().getPadrao() == Padrao.PADES) {
			try {
				byte[] bytesAssinaturaLPA = GerenciadorLPA.getInstance(Padrao.PADES).getAssinaturaLPA(Padrao.PADES);

				CMSSignedData cms = new CMSSignedData(bytesAssinaturaLPA);

				SignerInformationStore signerInfos = cms.getSignerInfos();

				// Only the first signer is used. An empty signer store throws, and that is wrapped
				// below.
				SignerInformation signer = (SignerInformation) signerInfos.getSigners().iterator().next();

				@SuppressWarnings("unchecked")
				Collection<X509CertificateHolder> certColection = (Collection<X509CertificateHolder>) cms
						.getCertificates().getMatches(signer.getSID());

				// The certificate of that signer is taken from the LPA signature. A missing one
				// throws, and that is wrapped below.
				X509CertificateHolder signerCertHolder = certColection.iterator().next();

				X509Certificado certificadoAssinante = new X509Certificado(
						new ByteArrayInputStream(signerCertHolder.getEncoded()));

				PoliticaAssinatura politicaAssinatura = contextoCMS.getPoliticaAssinatura();
				AlgoritmoHash algoritmoHash = contextoCMS.getAlgoritmoHash();

				// This local shadows the field of the same name, so from here on `contextoCMS` is
				// the LPA signer's context, not the outer one.
				ContextoAssinaturaCMS contextoCMS = new ContextoAssinaturaCMS(certificadoAssinante, politicaAssinatura.getPerfil());
				contextoCMS.setPoliticaAssinatura(politicaAssinatura);
				contextoCMS.setAlgoritmoHash(algoritmoHash);

				// Carregar e validar cadeia do certificado e suas LCRs
				validateChainAndLcrs(contextoCMS);

				// Atributos não assinados: CertValues e RevocationValues
				AttributeTable unsignedAttributes = new AttributeTable(buildValidationAttributes(contextoCMS));

				// The unsigned attributes are replaced, not merged, so any the LPA signer already
				// had are dropped.
				SignerInformation newSignerInformation = SignerInformation.replaceUnsignedAttributes(signer,
						unsignedAttributes);

				// Content, certificates and CRLs of the original structure are kept; only the
				// signer store is swapped for the single rebuilt signer.
				CMSSignedData reconstructedCmsSignedData = CMSSignedData.replaceSigners(cms,
						new SignerInformationStore(Collections.singleton(newSignerInformation)));

				// The encoding is parsed back into a ContentInfo so the attribute holds an ASN.1
				// object rather than raw bytes.
				ASN1InputStream inputStream = new ASN1InputStream(reconstructedCmsSignedData.getEncoded());
				ContentInfo contentInfo = ContentInfo.getInstance(inputStream.readObject());
				inputStream.close();

				return new Attribute(CadesOids.pbadLpaSignatureOid, new DERSet(contentInfo));
			} catch (Exception e) {
				throw new ExcecaoCMS("excecao.signer.cades.PBADLPASignature", e);
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Fetches the chain for the context's certificate, requires it to reach a root, then requests
	 * CRLs for the full path with the certificate placed first. Finally it requires the CRLs and
	 * the assinador's chain to pair up one-to-one.
	 */
	private void validateChainAndLcrs(ContextoAssinaturaCMS contextoCMS) throws ExcecaoCMS {
	        List<X509Certificado> chain = new ArrayList<X509Certificado>();
	        X509Certificado certificado = contextoCMS.getCertificado();
	        try {
	            chain = contextoAssinador.getCadeia(certificado);
	        } catch (ExcecaoSigner e) {
	            throw new ExcecaoCMS("excecao.signer.cades.finalizar.lpa.cadeia", e);
	        }
	        checkChainEndsAtRoot(chain, certificado);
	        // Placing the certificate at index 0 gives the CRL lookup the whole path from the LPA
	        // signer upward.
	        chain.add(0, certificado);
	        try {
	            contextoAssinador.getLCRs(chain);
	        } catch (ExcecaoSigner e) {
	            throw new ExcecaoCMS("excecao.signer.cades.finalizar.lpa.lcr", e);
	        }
	        // Remove o primeiro certificado da cadeia do contexto
	        contextoAssinador.getCadeia().remove(0); 
	        checkLcrIssuersMatchChain(contextoAssinador.getLCRs(), contextoAssinador.getCadeia());
	    }
	
	/**
	 * Pairs each CRL, by its authority key, with a chain certificate whose subject key equals it,
	 * removing both on a match. Example: CRLs with keys A and B against certificates with subject
	 * keys B and A. At i=0, A matches j=1, both are removed and i drops back to 0. Then B matches
	 * j=0, leaving both lists empty. Any CRL without a certificate, or certificate without a CRL,
	 * throws.
	 */
	private static void checkLcrIssuersMatchChain(List<X509LCR> lcrs, List<X509Certificado> chain) throws ExcecaoCMS {
	        List<X509LCRInfo> lcrInfos = new ArrayList<X509LCRInfo>();
	        for (X509LCR lcr : lcrs) {
	            X509LCRInfo info = new X509LCRInfo();
	            info.setChaveAutoridade(lcr.getChaveDaAutoridade());
	            lcrInfos.add(info);
	        }
	
	        // Working on a copy leaves the caller's chain untouched.
	        List<X509Certificado> remaining = new ArrayList<X509Certificado>(chain);
	
	        for (int i = 0; i < lcrInfos.size(); i++) {
	            X509LCRInfo lcrInfo = lcrInfos.get(i);
	            for (int j = 0; j < remaining.size(); j++) {
	                X509Certificado cert = remaining.get(j);
	                // A certificate without a subject key never matches.
	                if (cert.getChaveDeEntidade() != null && cert.getChaveDeEntidade().equals(lcrInfo.getChaveAutoridade())) {
	                    lcrInfos.remove(i);
	                    remaining.remove(j);
	                    // Stepping back makes the loop re-examine the entry that shifted into slot
	                    // i after removal.
	                    i--;
	                    break;
	                }
	            }
	        }
	
	        if (!lcrInfos.isEmpty() || !remaining.isEmpty()) {
	            throw new ExcecaoCMS("excecao.signer.cades.inicializar.lcr.invalida");
	        }
	    }
	
	/**
	 * Walks upward by matching each certificate's authority key to a subject key. The scan
	 * restarts from the beginning after each match, so list order does not matter.
	 */
	private static void checkChainEndsAtRoot(List<X509Certificado> chain, X509Certificado certificado) throws ExcecaoCMS {
	        List<X509Certificado> remaining = new ArrayList<X509Certificado>(chain);
	        for (int i = 0; i < remaining.size(); i++) {
	            X509Certificado cert = remaining.get(i);
	            if (cert.getChaveDeEntidade() != null && cert.getChaveDeEntidade().equals(certificado.getChaveDaAutoridade())) {
	                certificado = remaining.remove(i);
	                // Set to -1 so the loop increment restarts the scan at index 0.
	                i = -1;
	            }
	        }
	
	        // A certificate left over was not linked into the path.
	        if (!remaining.isEmpty()) {
	            throw new ExcecaoCMS("excecao.signer.cades.inicializar.cadeia.invalida");
	        }
	
	        // The topmost certificate must be self-signed, and its authority key, if present, must
	        // equal its own subject key.
	        if (((certificado.getChaveDaAutoridade() != null && !certificado.getChaveDaAutoridade().equals(certificado.getChaveDeEntidade())) || !certificado.isAutoAssinado())) {
	            throw new ExcecaoCMS("excecao.signer.cades.inicializar.cadeia.invalida");
	        }
	    }
	
	/**
	 * Cert values come first, then revocation values, in the order they appear in the new unsigned
	 * attribute table.
	 */
	private ASN1EncodableVector buildValidationAttributes(ContextoAssinaturaCMS contextoCMS) throws ExcecaoCMS {
	        ASN1EncodableVector validationAttributes = new ASN1EncodableVector();
	        validationAttributes.add(buildCertValues(contextoCMS));
	        validationAttributes.add(buildRevocationValues(contextoCMS));
	        return validationAttributes;
	    }
	
	private ASN1Encodable buildCertValues(ContextoAssinaturaCMS contextoCMS) throws ExcecaoCMS {
	        // Position 0 and the outer signer info are passed, while the context given carries the
	        // LPA signer's certificate.
	        GeracaoAtributo gerador = new GeracaoCertValues(contextoCMS, this.contextoAssinador, this.estrutura, assinatura, 0);
	        return gerador.gerarAtributo();
	    }
	
	private ASN1Encodable buildRevocationValues(ContextoAssinaturaCMS contextoCMS) throws ExcecaoCMS {
	        GeracaoAtributo gerador = new GeracaoRevocationValues(contextoCMS, this.contextoAssinador, this.estrutura, assinatura, 0);
	        return gerador.gerarAtributo();
	    }
	

}
