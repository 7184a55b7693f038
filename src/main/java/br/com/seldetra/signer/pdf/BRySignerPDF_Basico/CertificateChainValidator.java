package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.base.StatusAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;

/**
 * Classe para validação da cadeia de certificados disponível no atributo DSS.Cert. Este validador mantém
 * cache dos certificados lidos do DSS. Caso não seja possível montar a cadeia a partir do atributo,
 * será examinada a configuração do GerenciadorDeCadeia.
 */
public final class CertificateChainValidator extends AbstractVerification {
	
	public X509Certificado signerCertificate;//Certificado assinante.
	public List<X509Certificado> certificateChain = new ArrayList<>();//Cadeia de certificados do assinante.
	
	public CertificateChainValidator(GerenciadorDeCadeiaELCR chainManager, COSDictionary dssDictionary) {
		super(chainManager, dssDictionary);
	}
	
	private void setSignerCertificate(X509Certificado signerCertificate) {
		this.signerCertificate = signerCertificate;
	}
	
	private List<X509Certificado> getCertificateChain() {
		return certificateChain;
	}

	/**
	 * Fills the shared cache, keyed by PDF object number, with every certificate parsed from the
	 * DSS certificate array. It also hands the parsed list to the chain manager so that external
	 * resolution can use these certificates too.
	 */
	@Override
	protected final void loadData(COSDictionary dssDictionary) {
		if(dssDictionary == null) {
			return;
		}
		
		COSArray certs = null;
		// The array may be inline or an indirect reference; any other item type leaves nothing
		// loaded.
		COSBase item = dssDictionary.getItem(IdentificadoresAtributosPdf.CERTS);
		if(item instanceof COSArray) {
			certs = (COSArray) item;
		} else if(item instanceof COSObject) {
			certs = (COSArray) ((COSObject) item).getObject();
		} 
		
		if(certs != null) {
			COSStream certificateStream;
			COSObject certificateRef;
			ByteArrayInputStream bais;
			X509Certificado certificate;
			List<X509Certificado> certificates = new ArrayList<>();
			
			for(int i = 0; i < certs.size(); i++) {
				try {
					certificateRef = (COSObject) certs.get(i);
					certificateStream = (COSStream) certificateRef.getObject();
					// An entry that is not a stream reference, or whose bytes do not parse as a
					// certificate, throws and is skipped; the rest keep their array order.
					try (InputStream certStream = certificateStream.createInputStream()) {
						bais = new ByteArrayInputStream(IOUtils.toByteArray(certStream));
					}
					certificate = new X509Certificado(bais);
					cache.put(certificateRef.getObjectNumber(), certificate);
					certificates.add(certificate);
				} catch (Exception e) {
					//Entrada inválida é ignorada.
				}
			}
			
			// Called even when no entry parsed, in which case the list is empty.
			chainManager.getGerenciadorDeCadeia().carregarCertificados(certificates);
			
		}
		
	}

	/**
	 * The chain is cleared first so repeated calls on one instance do not accumulate certificates.
	 * The external manager is consulted only when the embedded list does not yield a chain ending
	 * in a self-signed certificate.
	 */
	@Override
	public final void verificar(StatusAbstract status, COSDictionary dssDictionary) {
		super.verificar(status, dssDictionary);
		certificateChain.clear();
		
		//Resolve lista de certificados incluídos no atributo DSS.Certs no objeto indicado 
		List<X509Certificado> certificates = readCertificates(dssDictionary);
		// The count is taken before buildChainFromList, which removes matched certificates from
		// this list.
		int howManyRead = certificates.size();
		
		if(!buildChainFromList(certificates)) {
			checkRequiredAttribute(howManyRead);
		}
		
	}
	
	/**
	 * Verifica a obrigatoriedade do atributo para os perfis ADRC e ADRA e resolve a cadeia pelo gerenciador externo.
	 */
	private void checkRequiredAttribute(int howManyRead) {
		Perfil sigProfile = null;
		if(settings != null) {
			sigProfile = settings.getPerfil();
		}
		
		// Only ADRC and ADRA require the attribute; other profiles, or null settings, go to
		// external resolution without an error.
		if(sigProfile == Perfil.ADRC || sigProfile == Perfil.ADRA) {
				
			if(howManyRead == 0) {
				//Atributo precisava estar disponível para os perfis citados acima
				if(status instanceof StatusAssinaturaAbstract) {
					addMessage("erro.assinatura.atributo.obrigatorio.ausente.cert", StatusVerificacaoEnum.INVALIDO);					
				} else {
					addMessage("erro.carimbo.atributo.obrigatorio.ausente.cert", StatusVerificacaoEnum.INVALIDO);
				}
			} else if(certificateChain.isEmpty() && howManyRead != 0) {
				if(status instanceof StatusAssinaturaAbstract) {
					addMessage("erro.assinatura.atributo.obrigatorio.invalido.cert", StatusVerificacaoEnum.INVALIDO);
				} else {
					addMessage("erro.carimbo.atributo.obrigatorio.invalido.cert", StatusVerificacaoEnum.INVALIDO);
				}
			} else if(howManyRead > 0) {
				//Cadeia incompleta
				//Limpa resultado parcial
				certificateChain.clear();
				if(status instanceof StatusAssinaturaAbstract) {
					addMessage("erro.assinatura.atributo.obrigatorio.incompleto.cert", StatusVerificacaoEnum.INVALIDO);					
				} else {
					addMessage("erro.carimbo.atributo.obrigatorio.incompleto.cert", StatusVerificacaoEnum.INVALIDO);
				}		
			}	
				
		}
		// Runs for every profile, even after an error message, and replaces certificateChain.
		resolveExternalChain();
	}
	
	/**
	 * Resolve de acordo com o gerenciador externo.
	 */
	private void resolveExternalChain() {
		try {
			certificateChain = chainManager.getCadeia(signerCertificate);
			// Messages are added only when the standard is not Padrao.PDF; for PDF both success
			// and failure are silent.
			if(status instanceof StatusAssinaturaAbstract && settings.getPadrao() != Padrao.PDF) {
				addMessage("info.assinatura.cert.externo", null);
			} else if(settings.getPadrao() != Padrao.PDF) {
				addMessage("info.carimbo.cert.externo", null);
			}
		} catch (ExcecaoSigner e) {
			if(status instanceof StatusAssinaturaAbstract && settings.getPadrao() != Padrao.PDF) {
				addMessage("info.assinatura.cert.externo.erro", null);
			} else if(settings.getPadrao() != Padrao.PDF) {
				addMessage("info.carimbo.cert.externo.erro", null);
			}
		}
	}
	
	/**
	 * Constrói cadeia de certificado a partir dos certificados incluídos no atributo.
	 */
	private boolean buildChainFromList(List<X509Certificado> certificates) {
		// Walks up from the signer. Each issuer found becomes the new subject and is removed from
		// the list, so a certificate is used at most once and the walk ends when no remaining
		// certificate issued the current one. For the list [root, intermediate] and a signer
		// issued by the intermediate, the first pass adds the intermediate and the restart then
		// adds the root.
		X509Certificado tmp = signerCertificate;
		for (int i = 0; i < certificates.size(); i++) {
			X509Certificado candidate = certificates.get(i);

			if (tmp.isEmitido(candidate)) {
				certificateChain.add(candidate);
				tmp = candidate;
				certificates.remove(i);
				// -1 because the loop increment brings the index back to 0.
				i = -1;//Reinicia a busca desde o primeiro certificado.
			}
		}
		
		// Success needs at least one issuer found, with the last one self-signed by matching
		// authority and subject key identifiers. A chain stopping at an intermediate returns false
		// and leaves the partial chain in certificateChain.
		if(!certificateChain.isEmpty() /*Cadeia não vazia*/ &&
				tmp.getChaveDaAutoridade().equals(tmp.getChaveDeEntidade()) /*É autoassinado*/) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Lê os certificados embutidos deste DSS.
	 */
	private List<X509Certificado> readCertificates(COSDictionary dssDictionary) {
		List<X509Certificado> certificates = new ArrayList<>();
		if(dssDictionary != null) {
			String dssType = "Cert";
			// The attribute name comes from the configured mandatory DSS attributes when present,
			// otherwise "Cert". settings must be non-null here.
			if(settings.getAtributosDSSObrigatoriosVerificacao() != null) {
				dssType = settings.getAtributosDSSObrigatoriosVerificacao().vri.entradaCerts;
			}
			
			COSArray certs = (COSArray) dssDictionary.getDictionaryObject(dssType);
			
			if(certs != null) {
				certificates = resolveCertificates(certs);
			}
		}
		return certificates;
	}
	
	/**
	 * Procura em cache os objetos de certificado
	 */
	private List<X509Certificado> resolveCertificates(COSArray certs) {
		// Only references whose object number loadData cached are returned, so the result can be
		// shorter than the array.
		List<X509Certificado> certificates = new ArrayList<>();
		for(int i = 0; i < certs.size(); i++) {
			COSObject certificateRef = (COSObject) certs.get(i);
			if(cache.containsKey(certificateRef.getObjectNumber())) {
				certificates.add((X509Certificado) cache.get(certificateRef.getObjectNumber()));
			}
		}
		return certificates;
	}
	
}
