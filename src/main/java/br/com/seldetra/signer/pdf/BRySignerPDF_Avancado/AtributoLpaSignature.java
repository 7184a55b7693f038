package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.lpa.GerenciadorLPA;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.X509LCRInfo;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

/**
 * Classe responsável por gerar o atributo de assinatura da LPA para a assinatura PAdES
 *
 */
public class AtributoLpaSignature extends AtributoCMSAbstract{

	/**
	 * Construtor 
	 * @param context Contexto da assinatura
	 * @param signer ContextoAssinador
	 * @param holder DadosCMS
	 * @param helper AssinaturaCMS
	 * @param index tipo do atributo a ser gerado
	 */
	public AtributoLpaSignature(ContextoAssinaturaCMS context, ContextoAssinador signer, DadosCMS holder, AssinaturaCMS helper, int index) {
		super(context, signer, holder, helper, index);
	}
	
	/**
	 * Método responsável por gerar o Attribute
	 * @return Attribute gerado
	 * @throws ExcecaoCMS caso ocorra alguma falha
	 */
	@Override
	public final Attribute createAttribute() throws ExcecaoCMS {
		Attribute attr = null;
		Padrao padrao = context.getPoliticaAssinatura().getPadrao();
		// Outside PAdES no attribute is produced and null is returned.
		if (padrao == Padrao.PADES) {
			try {
				byte[] assinaturaLPA = null;
				
				/**
				 * Instância o objeto gerenciador da LPA e obtem as estruturas da LPA para o PAdES.
				 */
				GerenciadorLPA gerenciadorLPA = GerenciadorLPA.getInstance(Padrao.PADES);
				assinaturaLPA = gerenciadorLPA.getAssinaturaLPA(Padrao.PADES);
				/**
				 * Converte o array de bytes obtido em objeto que representa a estrutura CMS 
				 */
				CMSSignedData cmsLPA = new CMSSignedData(assinaturaLPA);

				/**
				 * Obtem o signerInfo e o certificado que assinou a LPA para servir de referência para a assinatura cades que está sendo gerada
				 */
		        SignerInformation signerInformacaoAssintura = (SignerInformation) cmsLPA.getSignerInfos().getSigners().iterator().next();
		        X509CertificateHolder certHolder = (X509CertificateHolder) cmsLPA.getCertificates().getMatches(signerInformacaoAssintura.getSID()).iterator().next();
		        X509Certificado certificadoTemp = new X509Certificado(new ByteArrayInputStream(certHolder.getEncoded()));
		        
		        /**
		         * Cria um próprio context de assinatura para a assinatura feita pela LPA, assim é possível averiguar o cadeia do certificado,  
		         * delas extrair as lcr's e ocsp para formar os atributos de LPA
		         */
				PoliticaAssinatura politicaAssinatura = this.context.getPoliticaAssinatura();
				// A separate context built around the LPA signer certificate keeps its chain and
				// CRL lookups apart from the main signature, while sharing the same policy and
				// hash algorithm.
				ContextoAssinaturaCMS contextoAssinaturaLPa = new ContextoAssinaturaCMS(certificadoTemp, politicaAssinatura.getPerfil());
				contextoAssinaturaLPa.setPoliticaAssinatura(politicaAssinatura);
				contextoAssinaturaLPa.setAlgoritmoHash(context.getAlgoritmoHash());
				
				// This must run before buildAttributeVector, because the revocation values read
				// the CRLs that this call loads into signer.
				loadChainAndLcrs(contextoAssinaturaLPa);
			
		        // Existing unsigned attributes of the LPA signer are replaced, not merged, with
		        // the certificate and revocation values.
		        SignerInformation signer = SignerInformation.replaceUnsignedAttributes(signerInformacaoAssintura, new AttributeTable(buildAttributeVector(contextoAssinaturaLPa)));
		        CMSSignedData cms = CMSSignedData.replaceSigners(cmsLPA, new SignerInformationStore(Collections.singleton(signer)));
		        
				ASN1InputStream asn1InputStream = new ASN1InputStream(cms.getEncoded());
				// The re-encoded CMS is read back as a ContentInfo so it can be stored as the
				// attribute value.
				ContentInfo contentInfoLpaSignature = ContentInfo.getInstance(asn1InputStream.readObject());
				asn1InputStream.close();
				attr = new Attribute(AttributeOids.LPA_SIGNATURE, new DERSet(contentInfoLpaSignature));
			} catch (Exception e) {
				throw new ExcecaoCMS("excecao.signer.cades.PBADLPASignature", e);
			}
		}
		return attr;
	}
	
	/**
	 * Carrega na memória as lcr's e cadeia dos certificados
	 * @param context context da assinatura da LPA
	 * @throws ExcecaoCMS caso ocorra falha ao obter ou validar a cadeia ou as lcr's
	 */
	private void loadChainAndLcrs(ContextoAssinaturaCMS context) throws ExcecaoCMS{
		// The chain is checked without the signer certificate. The signer is then put at index 0
		// so that CRLs are fetched for it as well.
		List<X509Certificado> cadeia = new ArrayList<>();
		X509Certificado certificadoTemp = context.getCertificado();
		try{
			cadeia = signer.getCadeia(certificadoTemp);
		}catch(ExcecaoSigner e){
			throw new ExcecaoCMS("excecao.signer.cades.finalizar.lpa.cadeia", e);
		}
		verificarCadeiaInicializada(cadeia, certificadoTemp);
		
		cadeia.add(0, certificadoTemp);
		
		try {
			signer.getLCRs(cadeia);
		}catch(ExcecaoSigner e){
			throw new ExcecaoCMS("excecao.signer.cades.finalizar.lpa.lcr", e);
		}
		
		// The first entry of signer's chain is dropped before the CRL check, which pairs the
		// remaining certificates with CRLs one to one.
		signer.getCadeia().remove(0);
		verificarLCRInicializada(signer.getLCRs(), signer.getCadeia());
	}
	
	/**
	 * Método utilizado para validar a lcr
	 * @param lcrs lcr's obtidas
	 * @param cadeia cadeia de certificados
	 * @throws ExcecaoCMS caso ocorra falha ao validar as lcr
	 */
	private static void verificarLCRInicializada(List<X509LCR> lcrs, List<X509Certificado> cadeia) throws ExcecaoCMS {
		// This passes only when every CRL's authority key equals the entity key of a distinct
		// certificate and nothing is left on either side. For example, three certificates with two
		// CRLs fail. Certificates without an entity key never match.
		List<X509LCRInfo> crls = new ArrayList<X509LCRInfo>();
		X509LCRInfo tmpCrl;
		for (X509LCR lcr : lcrs) {
			tmpCrl = new X509LCRInfo();
			tmpCrl.setChaveAutoridade(lcr.getChaveDaAutoridade());
			crls.add(tmpCrl);
		}
		
		List<X509Certificado> tmpCadeia = new ArrayList<X509Certificado>(cadeia);
		X509LCRInfo tmpCRL;
		X509Certificado tmpCert;
		for (int i = 0; i < crls.size(); i++) {
			tmpCRL = crls.get(i);
			for (int j = 0; j < tmpCadeia.size(); j++) {
				tmpCert = tmpCadeia.get(j);
				if (tmpCert.getChaveDeEntidade() != null) {
					if (tmpCert.getChaveDeEntidade().equals(tmpCRL.getChaveAutoridade())) {
						crls.remove(i);
						tmpCadeia.remove(j);
						i--;
						break;
					}
				}
			}
		}
		
		if (!(crls.isEmpty() && tmpCadeia.isEmpty())) {
			throw new ExcecaoCMS("excecao.signer.cades.inicializar.lcr.invalida");
		}
	}
	
	/**
	 * Método utilizado para validar a cadeia de certificados de assinatura
	 * @param cadeia cadeia de certificados
	 * @param certificado certificado de assinatura
	 * @throws ExcecaoCMS caso ocorra falha na validação da cadeia de certificados
	 */
	private static void verificarCadeiaInicializada(List<X509Certificado> cadeia, X509Certificado certificado) throws ExcecaoCMS {
		// Starting at the signer, each certificate whose entity key equals the current authority
		// key becomes the current one. The scan restarts from the beginning after each match,
		// so list order does not affect which issuers get consumed.
		X509Certificado certificadoFinal = certificado;
		
		List<X509Certificado> tmpCadeia = new ArrayList<X509Certificado>(cadeia);
		
		for (int i = 0; i < tmpCadeia.size(); i++) {
			X509Certificado tmpCert = tmpCadeia.get(i);
			if (tmpCert.getChaveDeEntidade() != null) {
				if (tmpCert.getChaveDeEntidade().equals(certificadoFinal.getChaveDaAutoridade())) {
					certificadoFinal = tmpCadeia.remove(i);
					i = -1;
				}
			}
		}
	
		// This passes only if every certificate was consumed and the last one reached is
		// self-signed, with either no authority key or one equal to its own entity key.
		boolean condicoesIniciais = tmpCadeia.isEmpty();
		condicoesIniciais = condicoesIniciais && (certificadoFinal.getChaveDaAutoridade() == null || certificadoFinal.getChaveDaAutoridade().equals(certificadoFinal.getChaveDeEntidade()));
		condicoesIniciais = condicoesIniciais && certificadoFinal.isAutoAssinado();
		if (!condicoesIniciais) {
			throw new ExcecaoCMS("excecao.signer.cades.inicializar.cadeia.invalida");
		}
	}
	
	/**
	 * Cria o vetor de atributos como atributo não assinado, contendo as informações das lcr's e ocsp dos certificados utilizados na assinatura da LPA 
	 * @param context context da assinatura da LPA
	 * @return vetor de atributos não assinados
	 * @throws ExcecaoCMS caso ocorra falha ao gerar os atributos
	 */
	private ASN1EncodableVector buildAttributeVector(ContextoAssinaturaCMS context) throws ExcecaoCMS {
		ASN1EncodableVector aev = new ASN1EncodableVector();

		aev.add(new AtributoCertValues(context, signer, holder, helper, 0).gerar());
		aev.add(new AtributoRevocationValues(context, signer, holder, helper, 0).gerar());
		
		return aev;
	}
	
	/**
	 * Retorna o atributo dos certificados da LPA  
	 * @param context context da assinatura da LPA
	 * @return atributo gerado
	 * @throws ExcecaoCMS caso ocorra falha ao gerar o atributo
	 */
    private ASN1Encodable buildCertificateRefs(ContextoAssinaturaCMS context) throws ExcecaoCMS {
		return new AtributoCertValues(context, signer, holder, helper, 0).gerar();
    }
	
	/**
	 * Retorna o atributo que relaciona as lcr e ocsp das assinaturas 
	 * @param context context da assinatura da LPA
	 * @return atributo gerado
	 * @throws ExcecaoCMS caso ocorra falha ao gerar o atributo
	 */
    private ASN1Encodable buildRevocationValues(ContextoAssinaturaCMS context) throws ExcecaoCMS {
		return new AtributoRevocationValues(context, signer, holder, helper, 0).gerar();
    }
}
