package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.ocsp.RespostaOCSPBasica;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.esf.OcspResponsesID;
import org.bouncycastle.asn1.esf.OtherHash;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Checks the revocation-references attribute against the CRLs in lcrs and the OCSP response in
 * ocspResponse. Matched references and CRLs are removed from crlRefs and lcrs, so both lists are
 * changed by this call.
 */
public final class RevocationRefsValidator extends BaseVerification {

	public List<X509LCR> lcrs = new ArrayList<X509LCR>();
	public RespostaOCSPBasica ocspResponse;

	/**
	 * BaseVerification da assinatura
	 *
	 * @param statusAssinatura
	 */
	public RevocationRefsValidator(final StatusAssinaturaAbstract statusAssinatura, ContainerCMS container, AssinaturaCMS dataHolder, PoliticaAssinatura politica) {
		super(statusAssinatura, container, dataHolder, politica);
	}


	private void setLcrs(List<X509LCR> lcrs) {
		this.lcrs = new ArrayList<X509LCR>(lcrs);
	}
	
	private void setOcspResponse(RespostaOCSPBasica ocspResponse) {
		this.ocspResponse = ocspResponse;
	}

	@Override
	public final void verificar() {
		List<CrlReference> crlRefs = dados.getRevocationRefs();
		// A missing attribute is an error only when the policy makes it mandatory. The method then
		// still reaches the empty check below and stops there.
		if (crlRefs.isEmpty() && politica.isAtributoObrigatorio(PKCSObjectIdentifiers.id_aa_ets_revocationRefs.getId())) {
			//atributo obrigatorio ausente
			adicionarMensagem("erro.assinatura.atributo.obrigatorio.ausente.revocationRefs", status, null, StatusVerificacaoEnum.INVALIDO);
		}

		//nao ha refs para validar, por enquanto nao ha mais nada a fazer
		if (crlRefs.isEmpty()) {
			return;
		}

		//Revocation Refs nao permitido para PAdES
		if (politica.getPadrao() == Padrao.PADES) {
			// For PAdES, references that are present give only an alert, and nothing is matched.
			adicionarMensagem("alerta.assinatura.atributo.nao.permitido.presente.revocationRefs", status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			return;
		}

		//Perfil A
		if (!(politica.getPerfil() == Perfil.ADRC || politica.getPerfil() == Perfil.ADRA)) {
			// Only the ADRC and ADRA profiles go on to matching.
			return;
		}
		
		//sem nenhuma LCR
		if(lcrs.isEmpty()) {
			return;
		}
		
		//Verificacao do OCSP
		OcspResponsesID ocspID = dados.ocspResponsesId;
		boolean isOCSPValido = true;
		if(ocspResponse != null && ocspID != null) {
			//ha atributo do tipo OCSPIdentifier pois há respostas do tipo OCSPResponsesID cadastradas
			try {
				// The responder ids are compared as ASN.1 objects, so a by-name id matches only a
				// by-name id, and a by-key id only a by-key id.
				boolean isResponderIdValido = ocspResponse.getBasicOCSPResp().getResponderId().toASN1Object().equals(ocspID.getOcspIdentifier().getOcspResponderID());
				
				//valida a data de geracao e o tipo de responder id (pode ser por nome ou chave do signatario)
				if(ocspResponse.getBasicOCSPResp().getProducedAt().equals(ocspID.getOcspIdentifier().getProducedAt().getDate()) && isResponderIdValido) {
					OtherHash otherHash = ocspID.getOcspRepHash();
					// The hash uses the algorithm named in the reference, over the encoded basic
					// response. Any exception, such as an unknown algorithm, makes the OCSP check
					// invalid.
					byte[] hashEncodado = X509Util.calcularHash(AlgoritmoHash.getAlgoritmo(otherHash.getHashAlgorithm().getAlgorithm().getId()), ocspResponse.getBasicOCSPResp().getEncoded());
					isOCSPValido = Arrays.equals(hashEncodado, otherHash.getHashValue());					
				}
				else {
					isOCSPValido = false;
				}
			}
			catch (Exception e) {
				isOCSPValido = false;
			}			
		}
		
		// If lcrs still has this size after the loop, no reference matched any CRL.
		int tamanhoAntesDas90CrlRefs = lcrs.size();
		
		// Keyed by authority key, CRL number and hash algorithm, so each CRL is hashed once per
		// algorithm and reused for every later reference.
		Map<String, byte[]> cacheLCRs = new HashMap<String, byte[]>();
		//verifica se as CrlRef estao nas variaveis check de lcrs e revocationList (OCSP)
		for(int i = 0; i < crlRefs.size(); i ++) {
			CrlReference crlTmp = crlRefs.get(i);
			// A reference that throws is skipped and stays in crlRefs.
			try {
				X500Principal emissor = new X500Principal(crlTmp.issuer.getEncoded());
				for(int j = 0; j < lcrs.size(); j++) {
					
					X509LCR lcrTmp = lcrs.get(j);
					String key = lcrTmp.getChaveDaAutoridade() + "_" + lcrTmp.getNumeroLCR() + "_" + crlTmp.hashAlgorithm;
										
					byte[] hashEncodado = cacheLCRs.get(key);					
					if(hashEncodado == null) {
						hashEncodado = X509Util.calcularHash(crlTmp.hashAlgorithm, lcrTmp.getX509crl().getEncoded());
						cacheLCRs.put(key, hashEncodado);
					}
					
					// The CRL is paired with the reference only by hash; a different number, date
					// or issuer gives just an alert.
					if(Arrays.equals(crlTmp.hashValue, hashEncodado)) {
						//validar por issuer
						
						if(crlTmp.crlNumber != null 
								&& !crlTmp.crlNumber.equals(lcrTmp.getNumeroLCR())) {
							adicionarMensagem("alerta.assinatura.atributo.revocationRefs.numero.serial.diferente", status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
						}
						
						if(crlTmp.issueDate != null 
								&& !crlTmp.issueDate.equals(lcrTmp.getDataPublicacao())) {
							adicionarMensagem("alerta.assinatura.atributo.revocationRefs.data.diferente", status,null,StatusVerificacaoEnum.VALIDO_COM_ALERTA);
						}
						
						if(!emissor.equals(lcrTmp.getX509crl().getIssuerX500Principal())) {
							adicionarMensagem("alerta.assinatura.atributo.revocationRefs.emissor.diferente", status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
						}
																			
						// i-- makes the next reference, now shifted into slot i, get checked. For
						// example, with refs [A, B], if A matches, B moves to index 0 and i goes
						// from -1 back to 0. The break stops that CRL from being used twice.
						crlRefs.remove(i--);
						lcrs.remove(j);
						break;
					}
				}	
			}
			catch (Exception e) {
				//ignora Exceptions como CRLException
			}						
		}
		
		//Sobraram CrlRef e os valores LCR ou OCSP ainda existem na lista
		if(!crlRefs.isEmpty() && lcrs.size() == tamanhoAntesDas90CrlRefs 
						&& ocspResponse == null 
						|| 
				(ocspResponse != null && ocspID != null
				&& !isOCSPValido 
				&& !crlRefs.isEmpty() && lcrs.size() == tamanhoAntesDas90CrlRefs)) {
			//atributo obrigatorio invalido 
			adicionarMensagem("erro.assinatura.atributo.obrigatorio.invalido.revocationRefs", status, null, StatusVerificacaoEnum.INVALIDO);
			// No reference matched a CRL, and there is either no OCSP response or one that failed
			// its check.
			return;
		}
		else if(!lcrs.isEmpty() || !isOCSPValido) {			
			//nao pode ter nada do valor, caso contrario eh incompleto
			adicionarMensagem("erro.assinatura.atributo.obrigatorio.incompleto.revocationRefs", status, null, StatusVerificacaoEnum.INVALIDO);
			// A CRL was left without a reference, or the OCSP check failed.
			return;
		}
		else if(!crlRefs.isEmpty() && lcrs.size() != tamanhoAntesDas90CrlRefs) {
			// Every CRL was matched but references remain, which is only an alert.
			adicionarMensagem("alerta.assinatura.atributo.obrigatorio.excesso.revocationRefs", status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			return;
		}
	}
}
