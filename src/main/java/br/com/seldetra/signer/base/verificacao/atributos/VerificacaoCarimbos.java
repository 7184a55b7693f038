/*
 * Verifies the timestamp tokens attached to a signature for one timestamp attribute: the signature
 * timestamp, the references timestamp or the archive timestamp, chosen from the attribute
 * identifier in the constructor. inicializarStatus runs first: it wraps each parsed token, or the
 * exception raised while parsing it, in a StatusCarimbo and records presence or absence against
 * the policy. verificarCarimbo then checks each token's integrity and gathers its certificate
 * chain and CRLs, from embedded values or through the GerenciadorDeCadeiaELCR. It cross-checks the
 * certificate and revocation reference attributes and configures a VerificacaoCadeia. The field
 * respostaOcsp is shared state: inicializarStatus resets it, CRL gathering sets it, and the chain
 * verifier setup and the revocation-reference check read it, so CRLs must be gathered before
 * either of those runs.
 */
package br.com.seldetra.signer.base.verificacao.atributos;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaAvancado;
import br.com.seldetra.comuns.status.StatusCadeiaVerificacao;
import br.com.seldetra.comuns.status.StatusCarimbo;
import br.com.seldetra.comuns.status.StatusCertificadoVerificacao;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.comuns.status.enums.TipoDataReferenciaEnum;
import br.com.seldetra.signer.base.BRySignerBase.EtapaAssinatura;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.cache.CacheX509CertificadoEmMemoria;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.cache.CacheX509LCREmMemoria;
import br.com.seldetra.x509.ocsp.RespostaOCSPBasica;
import br.com.seldetra.x509.ocsp.cache.CacheRespostaOCSPEmMemoria;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;
import br.com.seldetra.x509.verificador.cadeia.VerificadorCadeia;
import br.com.seldetra.x509.verificador.carimbo.VerificadorCarimbo;
import br.com.seldetra.x509.verificador.ocsp.VerificadorOCSP;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.esf.CrlIdentifier;
import org.bouncycastle.asn1.esf.CrlValidatedID;
import org.bouncycastle.asn1.esf.OcspResponsesID;
import org.bouncycastle.asn1.esf.OtherHash;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.IssuerSerial;

/**
 * One instance serves one timestamp attribute; the three message keys below are fixed by
 * identificarTipoCarimbo during construction and reused for every token of that attribute.
 */
public class VerificacaoCarimbos extends VerificacaoAtributo{
	
	/**
	 * Signature-level status that receives the absence, presence and unparsed-token messages; for
	 * CADES and XADES it is cast to StatusAssinaturaAvancado to hold the reference and archive
	 * lists.
	 */
	private final StatusAssinaturaAbstract statusAssinatura;
	private final PoliticaAssinatura politica;
	/**
	 * When true, archive timestamps are handled specially: their absence is not reported even if
	 * mandatory, and their presence produces an alert.
	 */
	private final boolean verificarArquivamento;
	private final GerenciadorDeCadeiaELCR gerenciadorCadeia;
	/**
	 * Message keys set by identificarTipoCarimbo according to the attribute; they are null until
	 * the constructor has called it.
	 */
	private String mensagemAusente;
	private String mensagemNaoPermitido;
	private String alertaCarimbo;
	/**
	 * Which timestamp stage this instance checks, derived once from the attribute.
	 */
	private final EtapaAssinatura tipoCarimbo;
	private final String atributo;
	private final ContextoVerificacao contexto;
	private final VerificadorCarimbo verificadorCarimbo =  new VerificadorCarimbo();
	/**
	 * Replaced on every call to verificarCarimbo, so it only ever holds the chain check for the
	 * most recently verified token.
	 */
	private VerificacaoCadeia verificacaoCadeia;
	/**
	 * OCSP response covering one certificate of the timestamp chain, either embedded in the token
	 * or fetched externally; it is used instead of a CRL for that certificate.
	 */
	private RespostaOCSPBasica respostaOcsp; 
	
	public VerificacaoCarimbos(final StatusAssinaturaAbstract statusAssinatura, final PoliticaAssinatura politica,
			final GerenciadorDeCadeiaELCR gerenciadorDeCadeiaELCR, final ContextoVerificacao contexto,
			final String atributo,  final boolean verificarArquivamento) {
		super();
		this.statusAssinatura = statusAssinatura;
		this.politica = politica;
		this.contexto = contexto;
		this.verificarArquivamento = verificarArquivamento;
		this.gerenciadorCadeia = gerenciadorDeCadeiaELCR;
		this.atributo = atributo;
		// Runs in the constructor because it also fills mensagemAusente, mensagemNaoPermitido and
		// alertaCarimbo, which later messages need.
		this.tipoCarimbo = identificarTipoCarimbo(atributo);		
	}
	
	public List<StatusCarimbo> inicializarStatus(final List<Object> carimbos) {
		
		// Cleared so that an OCSP response found while checking an earlier batch of tokens is not
		// reused for this one.
		respostaOcsp = null;
		List<StatusCarimbo> saida = new ArrayList<StatusCarimbo>();
		// The list is attached to the signature status before it is filled, so entries added
		// further down become visible through that status as well.
		switch (tipoCarimbo) {
		case Referencia:
			// For standards other than CADES and XADES, the reference and archive lists are still
			// built and returned but are not stored in the signature status.
			if(politica.getPadrao()==Padrao.CADES || politica.getPadrao()==Padrao.XADES){
				((StatusAssinaturaAvancado)statusAssinatura).setStatusCarimbosReferencia(saida);
			}
			
			break;
		case Arquivamento:
			if(politica.getPadrao()==Padrao.CADES || politica.getPadrao()==Padrao.XADES){
				((StatusAssinaturaAvancado)statusAssinatura).setStatusCarimbosArquivamento(saida);
			}
			break;
		case Assinatura:
		// Any stage other than Referencia and Arquivamento falls here, so the signature timestamp
		// list is the default.
		default:
			statusAssinatura.setStatusCarimbosAssinatura(saida);
		}
		
		if(carimbos.isEmpty()){
			
			
			// Example: the archive timestamp is mandatory and absent; with verificarArquivamento
			// true no error is recorded, and with it false the signature becomes INVALIDO with
			// mensagemAusente.
			if(politica.isAtributoObrigatorio(atributo) && ( tipoCarimbo != EtapaAssinatura.Arquivamento || !verificarArquivamento ) ){
				registrarStatus(mensagemAusente, statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);
				
			}
			return saida;
		}else{ 
			// A disallowed attribute takes precedence; the archive-specific alert is only raised
			// when the attribute is allowed.
			if(politica.isAtributoNaoPermitido(atributo)){
				registrarStatus(mensagemNaoPermitido, statusAssinatura, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);					
			}else if(verificarArquivamento && tipoCarimbo == EtapaAssinatura.Arquivamento ){
				registrarStatus("alerta.assinatura.atributo.nao.permitido.presente.contra.archiveTimestamp", statusAssinatura, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			}
			
		}
		// Each element is expected to be either a parsed Carimbo or the Exception thrown while
		// parsing it; any other type fails the cast below.
		for (final Object object : carimbos) {
			if(object instanceof Carimbo){
				// Parsed tokens start as VALIDO only as a placeholder; verificarCarimbo computes
				// their real status later.
				saida.add(new StatusCarimbo(StatusVerificacaoEnum.VALIDO, (Carimbo) object));
			}else{
				final Exception exception = (Exception)object;
				// A null token marks an unparseable entry; verificarCarimbo recognises it by this
				// null and raises alertaCarimbo instead of verifying it.
				final StatusCarimbo statusCarimbo= new StatusCarimbo(StatusVerificacaoEnum.INVALIDO, null);
				registrarStatus("erro.carimbo.estrutura", statusCarimbo, exception, StatusVerificacaoEnum.INVALIDO);
				// Attaches the parse exception to the first error message in the list, which is
				// expected to be the structure error just registered on this new status.
				statusCarimbo.getRetornoErros().getListaDeMensagens().get(0).setExcecao(exception);
				// Passing true selects the "missing from structure" certificate message, because
				// no certificate could be read from the token.
				marcarCadeiaInvalida(statusCarimbo, "erro.cadeia.invalida.ausente.estrutura", true);
				saida.add(statusCarimbo);
			}
		}
		return saida;
		
	}
	
	/**
	 * Takes a status produced by inicializarStatus together with the signature bytes the token
	 * should cover, and returns a new status for parsed tokens; the caller should keep the
	 * returned object, not the argument.
	 */
	public StatusCarimbo verificarCarimbo(final StatusCarimbo statusCarimbo, final byte[] assinatura) {
		final Carimbo carimbo = statusCarimbo.getCarimbo();
		if(carimbo == null){
			// The alert for an unparseable token is added to the signature status only once,
			// however many such tokens there are.
			if(!statusAssinatura.getRetornoAlertas().getListaDeChaves().contains(alertaCarimbo)){
				registrarStatus(alertaCarimbo, statusAssinatura, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			}
			return statusCarimbo;
		}
		// The integrity check yields a fresh status; every later message for this token goes into
		// it.
		final StatusCarimbo saida = verificadorCarimbo.verificarIntegridadeCarimbo(carimbo, assinatura);
		final X509Certificado certificado = carimbo.getCertificado();
		boolean assinaturaValida = false;
		Date dataVerificacao = null;
		// An expired timestamper certificate only yields an informational message with no status
		// change, and only when integrity passed; expiry is measured against the current clock.
		if(saida.getStatusVerificacao() == StatusVerificacaoEnum.VALIDO || saida.getStatusVerificacao() == StatusVerificacaoEnum.VALIDO_COM_ALERTA ){
			assinaturaValida = true;
			if(certificado.getDataTermino().before(new Date())){
				registrarStatus("info.carimbo.expirado", saida, null, null);
			}
		}
		
		AssinaturaCarimbo assinaturaCarimbo = null;
		try{
			// Failing to wrap the signer information ends verification early, with a structure
			// error and an invalid chain status.
			assinaturaCarimbo = new AssinaturaCarimbo(carimbo.getSignerInformation(), carimbo.getCertificado());
		}catch (Exception e) {
			registrarStatus("erro.carimbo.estrutura", saida, e, StatusVerificacaoEnum.INVALIDO);
			marcarCadeiaInvalida(saida, "erro.cadeia.invalida.ausente.estrutura", true);
			return saida;
		}
		
		
		
		// The token's declared time becomes the reference date only when integrity passed;
		// otherwise dataVerificacao stays null and the chain check gets no certified date.
		if(assinaturaValida){
			saida.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.DECLARADA);
			saida.setDataReferenciaVerificacao(carimbo.getDataCarimbo());
			dataVerificacao = carimbo.getDataCarimbo();
			
		}
		// Order matters: the chain feeds both the certificate-reference check and CRL lookup; CRL
		// lookup may set respostaOcsp and its results feed the revocation-reference check.
		final List<X509Certificado> certificadosCarimbo = obterCertificadosCarimbo(assinaturaCarimbo, saida);
		
		verificarCertificateRefs(assinaturaCarimbo, saida, certificadosCarimbo);
		
		final List<X509LCR> listaLcr = obterLcrCarimbo(assinaturaCarimbo, saida, certificadosCarimbo);
		
		
		
		verificarRevocationRefs(assinaturaCarimbo, saida, listaLcr);
		
		
		verificacaoCadeia =  new VerificacaoCadeia(saida, contexto);
		
		// With chain checking disabled, VerificacaoCadeia receives neither a verifier nor a
		// certified date.
		if(contexto.isVerificarCadeia()){
			// The caches are seeded only with the certificates and CRLs gathered above, with CRL
			// downloading delegated to the manager's downloader and AIA retrieval switched off.
			final VerificadorCadeia verificadorCadeia = new VerificadorCadeia(new CacheX509LCREmMemoria(listaLcr), new CacheX509CertificadoEmMemoria(certificadosCarimbo));
			verificadorCadeia.setBaixador(gerenciadorCadeia.getBaixadorLCR());
			// An OCSP verifier is attached only when gathering revocation data left a response in
			// respostaOcsp.
			if(respostaOcsp != null){
				final CacheRespostaOCSPEmMemoria cacheRespostaOCSPEmMemoria =new  CacheRespostaOCSPEmMemoria();
				cacheRespostaOCSPEmMemoria.adicionarResposta(respostaOcsp);
				final VerificadorOCSP verificadorOCSP = new VerificadorOCSP(cacheRespostaOCSPEmMemoria, null);
				verificadorCadeia.setVerificadorOCSP(verificadorOCSP);
			}
			
			verificadorCadeia.setACsNaoConfiaveis(contexto.getAcNaoConfiaveis());
			verificadorCadeia.setConfiaveis(contexto.getConfiaveis());
			verificadorCadeia.setACsConfiaveis(contexto.getACsConfiaveis());
			verificadorCadeia.setValidarRevogacao(contexto.isVerificarRevogacao());
			verificadorCadeia.setObterCertificadosPorAIA(false);
			
			listaLcr.clear();
			certificadosCarimbo.clear();
			
			verificacaoCadeia.setDataCertificada(dataVerificacao);
			verificacaoCadeia.setVerificador(verificadorCadeia);
		}
		
		// Without a timestamper certificate the chain is marked invalid with ausente false, which
		// selects the plain "certificate missing" message.
		if(certificado != null){
			verificacaoCadeia.verificarCadeia(certificado, politica);
		}else{
			marcarCadeiaInvalida(saida, "erro.cadeia.invalida.certificado.ausente", false);
		}	
		
		
		
		// The validity window is exclusive at both ends: a token time equal to the certificate's
		// end date fails "before", one equal to its start date fails "after", and both record the
		// period error.
		final Date dataCarimbo = carimbo.getDataCarimbo();
		// data do carimbo fora do periodo de validade do certificado do carimbador
		if(certificado!=null && (!dataCarimbo.before(certificado.getDataTermino()) || !dataCarimbo.after(certificado.getDataInicio()))){
			registrarStatus("erro.carimbo.invalido.periodo.validade.certificado", saida.getStatusCadeiaCarimbo().getStatusCertificadoVerificado(), null, StatusVerificacaoEnum.INVALIDO);
			// The general certificate error is added only if the chain check has not already
			// recorded that key, so it appears once.
			if(!saida.getRetornoErros().getListaDeChaves().contains("erro.carimbo.certificado")){
				registrarStatus("erro.carimbo.certificado", saida, null, StatusVerificacaoEnum.INVALIDO);
			}	
			
		}
		return saida;	
	}
	
	private void validarCadeiaCarimbo(final AssinaturaCarimbo assinaturaCarimbo, final StatusCarimbo saida, final Date dataCertificada) {
		final List<X509Certificado> cadeiaCarimbo = new ArrayList<X509Certificado>();
		final List<X509Certificado> certValues = assinaturaCarimbo.getCertValues();
		if(certValues.isEmpty() && 
				(politica.isAtributoObrigatorio("1.2.840.113549.1.9.16.2.23") || 
				 politica.isAtributoObrigatorio("CertificateValues")) &&
				 politica.getPadrao() != Padrao.PADES){
			registrarStatus("erro.carimbo.atributo.obrigatorio.ausente.certValues", saida, null, StatusVerificacaoEnum.INVALIDO);
		}
		if(!certValues.isEmpty() && politica.getPadrao() == Padrao.PADES ){
			registrarStatus("alerta.carimbo.atributo.nao.permitido.presente.certValues", saida, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);	
		}else{
			X509Certificado certificadoAtual = assinaturaCarimbo.getSignatario();
			if(certificadoAtual!=null && politica.getPadrao() != Padrao.PADES){
				int i = -1;
				int totalSupostoEmitentes = certValues.size();
				int totalEmitentesNaoUsados =  certValues.size();
				boolean autoEmitido =false;  
				
				for (int j = 0; j < totalEmitentesNaoUsados; j++) {
					final X509Certificado certificado = certValues.get(j); 
					if(certificadoAtual.isEmitido(certificado)){
						i++;
						cadeiaCarimbo.add(certificado);
						certificadoAtual = certificado;
						certValues.remove(j);
						j=  -1;
						totalEmitentesNaoUsados--;
					}
				}
				if(certificadoAtual.isEmitido(certificadoAtual)){
					i++;
					autoEmitido = true;
				}
				if(i==-1 && totalSupostoEmitentes!=0){
					
					registrarStatus("erro.carimbo.atributo.obrigatorio.invalido.certValues", saida, null, StatusVerificacaoEnum.INVALIDO);
					final List<X509Certificado> obterCadeiaExterna = obterCadeiaExterna(saida, assinaturaCarimbo);
					validarCadeiaCarimbo(assinaturaCarimbo, saida, obterCadeiaExterna, dataCertificada);
					return;
				}
				if(!autoEmitido && totalSupostoEmitentes>0){
					registrarStatus("erro.carimbo.atributo.obrigatorio.incompleto.certValues", saida, null, StatusVerificacaoEnum.INVALIDO);
					final List<X509Certificado> obterCadeiaExterna = obterCadeiaExterna(saida, assinaturaCarimbo);
					validarCadeiaCarimbo(assinaturaCarimbo, saida, obterCadeiaExterna, dataCertificada);
					return;
				}
				if(i>-1 && i<totalSupostoEmitentes){
					registrarStatus("alerta.carimbo.atributo.obrigatorio.excesso.certValues", saida, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
				}
				if(totalSupostoEmitentes==0 && !autoEmitido){
					final List<X509Certificado> obterCadeiaExterna = obterCadeiaExterna(saida, assinaturaCarimbo);
					validarCadeiaCarimbo(assinaturaCarimbo, saida, obterCadeiaExterna, dataCertificada);
					return;

				}
			}
		
		}
		validarCadeiaCarimbo(assinaturaCarimbo, saida, cadeiaCarimbo, dataCertificada);
		
	}
	
	private void validarCadeiaCarimbo(final AssinaturaCarimbo assinaturaCarimbo, final StatusCarimbo saida,
			final List<X509Certificado> cadeiaCarimbo, final Date dataCertificada) {
		
		
		verificarCertificateRefs(assinaturaCarimbo, saida, cadeiaCarimbo);
		final List<X509LCR> listaLcr = obterLcrCarimbo(assinaturaCarimbo, saida, cadeiaCarimbo);
		verificarRevocationRefs(assinaturaCarimbo, saida, listaLcr);
		verificacaoCadeia =  new VerificacaoCadeia(saida, contexto);
		
		if(contexto.isVerificarCadeia()){
			final VerificadorCadeia verificadorCadeia = new VerificadorCadeia(new CacheX509LCREmMemoria(listaLcr), new CacheX509CertificadoEmMemoria(cadeiaCarimbo));
			verificadorCadeia.setBaixador(gerenciadorCadeia.getBaixadorLCR());
			if(respostaOcsp != null){
				final CacheRespostaOCSPEmMemoria cacheRespostaOCSPEmMemoria =new  CacheRespostaOCSPEmMemoria();
				cacheRespostaOCSPEmMemoria.adicionarResposta(respostaOcsp);
				final VerificadorOCSP verificadorOCSP = new VerificadorOCSP(cacheRespostaOCSPEmMemoria, null);
				verificadorCadeia.setVerificadorOCSP(verificadorOCSP);
			}
			
			verificadorCadeia.setACsNaoConfiaveis(contexto.getAcNaoConfiaveis());
			verificadorCadeia.setConfiaveis(contexto.getConfiaveis());
			verificadorCadeia.setACsConfiaveis(contexto.getACsConfiaveis());
			verificadorCadeia.setValidarRevogacao(contexto.isVerificarRevogacao());
			verificadorCadeia.setObterCertificadosPorAIA(false);
			listaLcr.clear();
			cadeiaCarimbo.clear();
			verificacaoCadeia.setDataCertificada(dataCertificada);
			verificacaoCadeia.setVerificador(verificadorCadeia);
		}
		
	}

	/**
	 * Builds the timestamper's issuer chain from the embedded certificate values, starting at the
	 * token's signer; when these values are absent, broken or incomplete, the chain is fetched
	 * externally instead.
	 */
	private List<X509Certificado> obterCertificadosCarimbo(final AssinaturaCarimbo assinaturaCarimbo, final StatusCarimbo saida) {
		final List<X509Certificado> cadeiaCarimbo = new ArrayList<X509Certificado>();
		final List<X509Certificado> certValues = assinaturaCarimbo.getCertValues();
		// A missing mandatory CertificateValues is an error outside PAdES, but processing
		// continues and the chain is then sought externally below.
		if(certValues.isEmpty() && 
				(politica.isAtributoObrigatorio("1.2.840.113549.1.9.16.2.23") || 
				 politica.isAtributoObrigatorio("CertificateValues")) &&
				 politica.getPadrao() != Padrao.PADES){
			registrarStatus("erro.carimbo.atributo.obrigatorio.ausente.certValues", saida, null, StatusVerificacaoEnum.INVALIDO);
		}
		// In PAdES, embedded certificate values are not allowed: an alert is raised and an empty
		// chain is returned.
		if(!certValues.isEmpty() && politica.getPadrao() == Padrao.PADES ){
			registrarStatus("alerta.carimbo.atributo.nao.permitido.presente.certValues", saida, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);	
			return cadeiaCarimbo;
		}else{
			X509Certificado certificadoAtual = assinaturaCarimbo.getSignatario();
			// With no signer certificate, or in PAdES with no embedded values, the empty chain is
			// returned.
			if(certificadoAtual!=null && politica.getPadrao() != Padrao.PADES){
				// i counts chain links found plus one for a self-issued end, starting at -1, so i
				// equals the number of embedded values when all of them were used.
				int i = -1;
				final int totalSupostoEmitentes = certValues.size();
				int totalEmitentesNaoUsados =  certValues.size();
				boolean autoEmitido =false;  
				
				// After each match the used value is removed and j is set to -1, so the next pass
				// rescans the remaining values from index 0 for the new current certificate.
				for (int j = 0; j < totalEmitentesNaoUsados; j++) {
					final X509Certificado certificado = certValues.get(j); 
					if(certificadoAtual.isEmitido(certificado)){
						i++;
						// Example: with values [A, B], where isEmitido holds for the signer and B,
						// then for B and A, B is taken first, the scan restarts, A is taken, and
						// the remaining count drops to 0.
						cadeiaCarimbo.add(certificado);
						certificadoAtual = certificado;
						certValues.remove(j);
						j=  -1;
						totalEmitentesNaoUsados--;
					}
				}
				// Checks whether the last certificate reached, or the signer itself if nothing
				// matched, is self-issued; only then is the chain considered complete.
				if(certificadoAtual.isEmitido(certificadoAtual)){
					i++;
					autoEmitido = true;
				}
				// Embedded values exist but none link to the signer: invalid, then the chain is
				// fetched externally.
				if(i==-1 && totalSupostoEmitentes!=0){
					
					registrarStatus("erro.carimbo.atributo.obrigatorio.invalido.certValues", saida, null, StatusVerificacaoEnum.INVALIDO);
					return obterCadeiaExterna(saida, assinaturaCarimbo);
					
				}
				// Values were linked but the chain does not end in a self-issued certificate:
				// incomplete, then fetched externally.
				if(!autoEmitido && totalSupostoEmitentes>0){
					registrarStatus("erro.carimbo.atributo.obrigatorio.incompleto.certValues", saida, null, StatusVerificacaoEnum.INVALIDO);
					
					return obterCadeiaExterna(saida, assinaturaCarimbo);
				}
				// Example: three embedded values where two link up and the last is self-issued
				// gives i = 2, which is below 3, so the unused value raises the excess alert.
				if(i>-1 && i<totalSupostoEmitentes){
					registrarStatus("alerta.carimbo.atributo.obrigatorio.excesso.certValues", saida, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
				}
				// No embedded values and a signer that is not self-issued: the chain is fetched
				// externally without an error.
				if(totalSupostoEmitentes==0 && !autoEmitido){
					
					return obterCadeiaExterna(saida, assinaturaCarimbo);

				}
			}
		
		}
		// When the signer is self-issued and no values are embedded, the chain is empty.
		return cadeiaCarimbo;
		
	}
	
	/**
	 * Pairs each complete-certificate reference with a chain certificate by issuer name, serial
	 * number and hash, then classifies the outcome as invalid, incomplete or excessive.
	 */
	private void verificarCertificateRefs(final AssinaturaCarimbo assinaturaCarimbo, final StatusCarimbo saida,
			final List<X509Certificado> cadeiaCarimbo) {
		
		// Works on a copy, so removing matched certificates does not alter the caller's chain.
		final List<X509Certificado> certificadosNaoAssociados = new ArrayList<X509Certificado>(cadeiaCarimbo);
		final List<OtherCertID> certificateRefs = assinaturaCarimbo.getCertificateRefs();
		
		// Missing mandatory certificate references are an error in every standard, unlike
		// certificate values, which are exempt in PAdES.
		if(certificateRefs.isEmpty() && 
				(politica.isAtributoObrigatorio("1.2.840.113549.1.9.16.2.21") || 
				 politica.isAtributoObrigatorio("CompleteCertificateRefs"))){
			registrarStatus("erro.carimbo.atributo.obrigatorio.ausente.certificateRefs", saida, null, StatusVerificacaoEnum.INVALIDO);
		}
		
		if(!certificateRefs.isEmpty() && politica.getPadrao() == Padrao.PADES ){
			registrarStatus("alerta.carimbo.atributo.nao.permitido.presente.certificateRefs", saida, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);	
			return;
		}
		
		// An empty chain or an empty reference list skips matching entirely, so no invalid or
		// incomplete result is recorded.
		if(!certificadosNaoAssociados.isEmpty() && !certificateRefs.isEmpty()){
			final int total = certificadosNaoAssociados.size();
			for (int j = 0; j < certificateRefs.size(); j++) {
				final OtherCertID otherCertID = certificateRefs.get(j);
				final IssuerSerial issuerSerial = otherCertID.getIssuerSerial();
				try {
					// Only the first GeneralName of the reference issuer is compared; an
					// IOException while encoding it leaves that reference unmatched.
					final X500Principal x500PrincipalCrl = new X500Principal(issuerSerial.getIssuer().getNames()[0].getName().toASN1Primitive().getEncoded());
					
					for (int k = 0; k < certificadosNaoAssociados.size(); k++) {
						final X509Certificado certificadoAbstract = certificadosNaoAssociados.get(k);
						final X500Principal x500PrincipalCertificado = certificadoAbstract.getX509Certificate().getIssuerX500Principal();
						final boolean sameSerial = issuerSerial.getSerial().getValue().equals(certificadoAbstract.getNumeroSerial()) ;
						final boolean sameIssuer = x500PrincipalCrl.equals(x500PrincipalCertificado);
						if(sameSerial && sameIssuer){
							// The certificate hash is computed with the algorithm named in the
							// reference itself.
							final byte[] certHash = certificadoAbstract.getHashCertificado(AlgoritmoHash.getAlgoritmo(otherCertID.getAlgorithmHash().getAlgorithm().getId()));
							if(Arrays.equals(otherCertID.getCertHash(),certHash)){
								// The matched reference and certificate are both removed; j--
								// makes the next iteration read the reference that shifted into
								// index j.
								certificateRefs.remove(j);
								certificadosNaoAssociados.remove(k);
								j--;
								break;
							}
						}
						
					}
				} catch (final IOException e) {}
			}
			// Example: with 3 chain certificates and 4 references of which 3 match, no certificate
			// is left and 1 reference is, so only the excess alert is raised; if none matched, the
			// result is invalid and the method stops.
			if(certificadosNaoAssociados.size()==total){
				registrarStatus("erro.carimbo.atributo.obrigatorio.invalido.certificateRefs", saida, null, StatusVerificacaoEnum.INVALIDO);
				return;
			}else if(!certificadosNaoAssociados.isEmpty()){
				registrarStatus("erro.carimbo.atributo.obrigatorio.incompleto.certificateRefs", saida, null, StatusVerificacaoEnum.INVALIDO);
			}				
			if(!certificateRefs.isEmpty() && certificadosNaoAssociados.size()!=total){
				registrarStatus("alerta.carimbo.atributo.obrigatorio.excesso.certificateRefs", saida, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			}
		}
	}
	
	/**
	 * Collects the CRLs that cover the timestamp chain, pairing embedded revocation values with
	 * chain certificates and fetching externally when they fall short; an OCSP response may stand
	 * in for one certificate.
	 */
	private List<X509LCR> obterLcrCarimbo(final AssinaturaCarimbo assinaturaCarimbo, final StatusCarimbo saida,
			final List<X509Certificado> cadeiaCarimbo) {
		// A copy of the chain, shrunk as certificates are covered by the OCSP response or by a
		// CRL.
		final List<X509Certificado> certificadosNaoAssociados = new ArrayList<X509Certificado>(cadeiaCarimbo);
		final List<X509LCR> cadeiaLcrCarimbo = new ArrayList<X509LCR>();
		final List<X509LCR> listaX509Crls = assinaturaCarimbo.getRevocationValues();
		
		// The policy requires revocation values when either their identifier or their name is
		// mandatory.
		final boolean usarRevocation =  politica.isAtributoObrigatorio("1.2.840.113549.1.9.16.2.24") || 
									   politica.isAtributoObrigatorio("RevocationValues");
		
		boolean utilizadoOcsp = false;
		
		final boolean revocationVazioeObrigatorio = listaX509Crls.isEmpty() && usarRevocation;
		final boolean naoUsarRevocation = !usarRevocation;
		// Missing mandatory revocation values are an error outside PAdES; gathering still
		// continues below.
		if( revocationVazioeObrigatorio && politica.getPadrao() != Padrao.PADES ){
			registrarStatus("erro.carimbo.atributo.obrigatorio.ausente.revocationValues", saida, null, StatusVerificacaoEnum.INVALIDO);
		}
		// In PAdES, embedded revocation values are not allowed: an alert is raised and no CRLs are
		// used.
		if(!listaX509Crls.isEmpty() && politica.getPadrao() == Padrao.PADES ){
			registrarStatus("alerta.carimbo.atributo.nao.permitido.presente.revocationValues", saida, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);	
			return new ArrayList<X509LCR>();
		}else if(listaX509Crls.isEmpty() && assinaturaCarimbo.getSignatario()!=null && politica.getPadrao() != Padrao.PADES  && naoUsarRevocation){
			
			// Revocation values not required and none embedded: CRLs come from outside, with
			// ocspUtilizado false so a fetched OCSP response replaces the signer's CRL.
			return obterLcrExternas(saida, assinaturaCarimbo.getSignatario(), certificadosNaoAssociados, false, cadeiaLcrCarimbo);
		}else{
			// Always true; it is passed on as ocspUtilizado when no embedded OCSP response covers
			// a chain certificate.
			final boolean ocspUtilizado = true;
			final RespostaOCSPBasica respostaOCSPBasica = assinaturaCarimbo.getRespostaOCSP();
			// CRL pairing only happens when both the chain and the embedded values are non-empty;
			// otherwise the external branch at the end is taken.
			if(!certificadosNaoAssociados.isEmpty() && !listaX509Crls.isEmpty()){	
				final int total = certificadosNaoAssociados.size();
				utilizadoOcsp = ocspUtilizado;
				// An embedded OCSP response covers at most one chain certificate: that certificate
				// is removed from the pending list, the response is kept in respostaOcsp and
				// utilizadoOcsp is cleared.
				if(respostaOCSPBasica!=null){
					
					// Without a responder certificate, the first chain certificate for which the
					// response's isEmitida holds is the covered one.
					if(respostaOCSPBasica.getSignatario() == null){
							for (int j = 0; j < certificadosNaoAssociados.size(); j++) {
								final X509Certificado certificadoAtual = certificadosNaoAssociados.get(j);
								if(respostaOCSPBasica.isEmitida(certificadoAtual)){
									certificadosNaoAssociados.remove(j);
									respostaOcsp = respostaOCSPBasica;
									utilizadoOcsp = false;
									break;
								}
							}
					}else if(respostaOCSPBasica.isEmitida(respostaOCSPBasica.getSignatario())){
						// With a responder certificate, the covered one is the first chain
						// certificate that equals the responder or for which the responder's
						// isEmitida holds.
						for (int j = 0; j < certificadosNaoAssociados.size(); j++) {
							final X509Certificado certificadoAtual = certificadosNaoAssociados.get(j);
							if(respostaOCSPBasica.getSignatario().equals(certificadoAtual) ||  respostaOCSPBasica.getSignatario().isEmitido(certificadoAtual) ){
								certificadosNaoAssociados.remove(j);
								respostaOcsp = respostaOCSPBasica;
								utilizadoOcsp = false;
								break;
							}
						}
					}
				}
				
				
				// Too few CRLs: for example, 3 pending certificates and 2 CRLs go external when
				// there is no OCSP response, since 2 < 3, but proceed to pairing when there is
				// one, since 2 + 1 < 3 is false.
				if(listaX509Crls.size()<certificadosNaoAssociados.size() &&
						(respostaOCSPBasica==null || listaX509Crls.size()+1 < certificadosNaoAssociados.size())){
					// Incompleteness is reported only when revocation values are mandatory by
					// their identifier.
					if(!certificadosNaoAssociados.isEmpty() && !listaX509Crls.isEmpty() && politica.isAtributoObrigatorio(PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId())){
						registrarStatus("erro.carimbo.atributo.obrigatorio.incompleto.revocationValues", saida, null, StatusVerificacaoEnum.INVALIDO);
						
					}
					return obterLcrExternas(saida, assinaturaCarimbo.getSignatario(), certificadosNaoAssociados, utilizadoOcsp, cadeiaLcrCarimbo);
				}else{
					// Each CRL is paired with the first pending certificate for which isEmitida
					// holds; both are removed, and j-- rechecks the CRL that shifted into index j.
					for (int j = 0; j < listaX509Crls.size(); j++) {
						final X509LCR x509crl = listaX509Crls.get(j);
						for (int k = 0; k < certificadosNaoAssociados.size(); k++) {
							final X509Certificado certificadoAtual = certificadosNaoAssociados.get(k);
							if(x509crl.isEmitida(certificadoAtual)){
								cadeiaLcrCarimbo.add(x509crl);
								listaX509Crls.remove(j);
								certificadosNaoAssociados.remove(k);
								j--;
								break;
							}
						}
					}
					// No certificate was paired, so the embedded values are invalid and CRLs for
					// all pending certificates are fetched externally.
					if(certificadosNaoAssociados.size()==total){
						registrarStatus("erro.carimbo.atributo.obrigatorio.invalido.revocationValues", saida, null, StatusVerificacaoEnum.INVALIDO);
						return obterLcrExternas(saida, assinaturaCarimbo.getSignatario(), certificadosNaoAssociados, utilizadoOcsp, cadeiaLcrCarimbo);
					}else if((!certificadosNaoAssociados.isEmpty() && !listaX509Crls.isEmpty() && politica.isAtributoObrigatorio(PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId())) ||	
							   (respostaOCSPBasica!=null && certificadosNaoAssociados.size()==1 &&
						     listaX509Crls.isEmpty() && politica.isAtributoObrigatorio(PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId()))){
						// Reached when certificates remain unpaired while CRLs are left over and
						// the attribute is mandatory, or when an OCSP response exists and one
						// certificate remains after every CRL was used; the remaining certificates
						// are then served externally.
						registrarStatus("erro.carimbo.atributo.obrigatorio.incompleto.revocationValues", saida, null, StatusVerificacaoEnum.INVALIDO);
						return obterLcrExternas(saida, assinaturaCarimbo.getSignatario(), certificadosNaoAssociados, utilizadoOcsp, cadeiaLcrCarimbo);
					}
					
					// Leftover CRLs that paired with nothing raise an alert; only the paired CRLs
					// are returned.
					if(!listaX509Crls.isEmpty()){
						registrarStatus("alerta.carimbo.atributo.obrigatorio.excesso.revocationValues", saida, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);					
					}
					
				}
			}else{
				utilizadoOcsp = ocspUtilizado;
				return obterLcrExternas(saida, assinaturaCarimbo.getSignatario(), certificadosNaoAssociados, utilizadoOcsp, cadeiaLcrCarimbo);	
			}
		}
		return cadeiaLcrCarimbo;
	}
	
	/**
	 * Applies only to ADRC and ADRA profiles with both CRLs and revocation references; it matches
	 * each reference to a CRL and also checks the OCSP reference against the held OCSP response.
	 */
	private void verificarRevocationRefs(final AssinaturaCarimbo assinaturaCarimbo, final StatusCarimbo saida, final List<X509LCR> listaLcr) {
		
		final List<X509LCR> listaLcrNaoAssociados = new ArrayList<X509LCR>(listaLcr);
		final List<CrlValidatedID> revocationRefs = assinaturaCarimbo.getRevocationRefs();
		
		if(revocationRefs.isEmpty() && 
				(politica.isAtributoObrigatorio("1.2.840.113549.1.9.16.2.22") || 
				 politica.isAtributoObrigatorio("CompleteRevocationRefs"))){
					registrarStatus("erro.carimbo.atributo.obrigatorio.ausente.revocationRefs", saida, null, StatusVerificacaoEnum.INVALIDO);
		}
		
		if(!revocationRefs.isEmpty() && politica.getPadrao() == Padrao.PADES ){
			registrarStatus("alerta.carimbo.atributo.nao.permitido.presente.revocationRefs", saida, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);	
			return;
		}
		
		// Outside these profiles, or when either list is empty, only the absence and PAdES checks
		// above apply.
		if((politica.getPerfil() == Perfil.ADRC || politica.getPerfil() == Perfil.ADRA) && !listaLcrNaoAssociados.isEmpty() && !revocationRefs.isEmpty()){
			
			final OcspResponsesID ocspRef = assinaturaCarimbo.getOCSPRef();
			// ocspOk stays true when there is no OCSP response or no OCSP reference, so a missing
			// pair alone never fails the check.
			boolean ocspOk = true;
			if(respostaOcsp != null && ocspRef!=null){
				ocspOk = true;
				try {
					// The OCSP reference holds only when the responder identifier, the production
					// time and the hash of the encoded basic response all match; any exception
					// counts as a mismatch.
					final boolean resp = 	respostaOcsp.getBasicOCSPResp().getResponderId().toASN1Object().
					equals(ocspRef.getOcspIdentifier().getOcspResponderID());
					if(!respostaOcsp.getBasicOCSPResp().getProducedAt().equals(ocspRef.getOcspIdentifier().getProducedAt().getDate()) || !resp){
						ocspOk = false;
					}else{
						ocspOk = Arrays.equals(X509Util.calcularHash(AlgoritmoHash.getAlgoritmo(ocspRef.getOcspRepHash().getHashAlgorithm().getAlgorithm().getId()), respostaOcsp.getBasicOCSPResp().getEncoded()), ocspRef.getOcspRepHash().getHashValue());
					}
				} catch (Exception e) {
					ocspOk=false;

				}
				
				
				
			}
			
			if(!listaLcrNaoAssociados.isEmpty() && !revocationRefs.isEmpty()){
				final int total = listaLcrNaoAssociados.size();
				// Caches CRL hashes keyed by authority key and CRL number, so a CRL compared
				// against several references is hashed only once.
				final Map<String, byte[]> mapaHashes = new HashMap<String, byte[]>();
				for (int j = 0; j < revocationRefs.size(); j++) {
					final CrlValidatedID crlValidatedID = revocationRefs.get(j);
					final CrlIdentifier crlIdentifier = crlValidatedID.getCrlIdentifier();
					try {
						final X500Principal x500PrincipalCrl = new X500Principal(crlIdentifier.getCrlIssuer().getEncoded());
						
						for (int k = 0; k < listaLcrNaoAssociados.size(); k++) {
							final X509LCR x509lcr = listaLcrNaoAssociados.get(k);
							final String chaveHashCertificado = x509lcr.getChaveDaAutoridade()+"_"+x509lcr.getNumeroLCR();
							final X500Principal x500PrincipalCertificado = x509lcr.getX509crl().getIssuerX500Principal();
							
							// A reference matches a CRL only when CRL number, issue time and
							// issuer all agree, and the hash, computed with the reference's
							// algorithm, is equal.
							final boolean sameCrlNumber = crlIdentifier.getCrlNumber().equals(x509lcr.getNumeroLCR());
							final boolean sameDateCrl = dataCrlCoincide(crlIdentifier, x509lcr.getDataPublicacao());
							final boolean sameIssuer = x500PrincipalCrl.equals(x500PrincipalCertificado);
							
							if(sameCrlNumber && sameDateCrl && sameIssuer){
								byte[] crlHash = mapaHashes.get(chaveHashCertificado);
								final OtherHash otherHash = crlValidatedID.getCrlHash();
								if(crlHash == null){
									crlHash = X509Util.calcularHash(AlgoritmoHash.getAlgoritmo(otherHash.getHashAlgorithm().getAlgorithm().getId()),x509lcr.getX509crl().getEncoded());
									mapaHashes.put(chaveHashCertificado, crlHash);
								}
								if(Arrays.equals(otherHash.getHashValue(),crlHash)){
									// Same removal pattern as for certificate references: j--
									// revisits the shifted index, and break moves on to the next
									// reference.
									revocationRefs.remove(j);
									listaLcrNaoAssociados.remove(k);
									j--;
									break;
									
								}
							}
							
						}
					} catch (final Exception e) {}
				}
				// Invalid when references remain and no CRL matched, either with no OCSP response
				// held or with an OCSP reference that failed; the method stops there.
				if((!revocationRefs.isEmpty() && listaLcrNaoAssociados.size()==total && respostaOcsp==null)||
						(respostaOcsp != null && ocspRef!=null && !ocspOk && !revocationRefs.isEmpty() && listaLcrNaoAssociados.size()==total)){
					registrarStatus("erro.carimbo.atributo.obrigatorio.invalido.revocationRefs", saida, null, StatusVerificacaoEnum.INVALIDO);
					return;
				}else if(!listaLcrNaoAssociados.isEmpty() || (!ocspOk)){
					// Otherwise any unmatched CRL or a failed OCSP reference makes the result
					// incomplete, which returns before the excess check.
					registrarStatus("erro.carimbo.atributo.obrigatorio.incompleto.revocationRefs", saida, null, StatusVerificacaoEnum.INVALIDO);
					return;
				}				
				// Leftover references after at least one match raise only an alert.
				if(!revocationRefs.isEmpty() && listaLcrNaoAssociados.size()!=total){
					registrarStatus("alerta.carimbo.atributo.obrigatorio.excesso.revocationRefs", saida, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
				}
			}		
		}
	}
	
	/**
	 * Compares a reference's CRL issue time with a CRL's publication date: both absent counts as a
	 * match, one absent as a mismatch, and otherwise the two Date values must be equal to the
	 * millisecond.
	 */
	private static boolean dataCrlCoincide(final CrlIdentifier crlIdentifier, final Date dataInicialLcr) {
		Date crlIssuedTime;
		try {
			crlIssuedTime = crlIdentifier.getCrlIssuedTime().getAdjustedDate();
		} catch (final ParseException e1) {
			// An unparseable issue time is treated as absent, so it only matches a CRL that also
			// has no date.
			crlIssuedTime=null;
		}
		if(crlIssuedTime==null && dataInicialLcr==null){
			return true;
		}else if(crlIssuedTime==null && dataInicialLcr!=null){
			return false;
		}else if(crlIssuedTime!=null && dataInicialLcr==null){
			return false;
		}else if(crlIssuedTime.equals(dataInicialLcr) ){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Fetches CRLs for the pending certificates through the chain manager, adding them to
	 * cadeiaLcrCarimbo; it may also fetch an OCSP response for the signer and store it in
	 * respostaOcsp.
	 */
	private List<X509LCR> obterLcrExternas(final StatusCarimbo statusCarimbo, final X509Certificado primeiroCertificado,
			final List<X509Certificado> cadeia, final boolean ocspUtilizado, final List<X509LCR> cadeiaLcrCarimbo) {
		
		// Only a status of exactly VALIDO uses the token time as the reference date;
		// VALIDO_COM_ALERTA and every other status use the current time.
		if(statusCarimbo.getStatusVerificacao() == StatusVerificacaoEnum.VALIDO){
			gerenciadorCadeia.setDataDeVerificacao(statusCarimbo.getCarimbo().getDataCarimbo());
		}else{
			gerenciadorCadeia.setDataDeVerificacao(new Date());
		}
		
		try {
			// The OCSP query uses the first pending certificate as the issuer; if that list is
			// empty or the query throws, respostaOcsp keeps its previous value.
			respostaOcsp = gerenciadorCadeia.getRespostaOCSP(primeiroCertificado, cadeia.get(0)); 
		}catch (final Exception e) {}
		
		// The signer is temporarily prepended so that its CRL is fetched as well, unless an OCSP
		// response stands in for it; the same condition decides the removal on both the success
		// and failure paths.
		if(respostaOcsp==null || (respostaOcsp!=null && ocspUtilizado)){
			cadeia.add(0, primeiroCertificado);
		}
		
		// The informational messages about external revocation data are only emitted for CADES or
		// XADES with a PBAD profile.
		final boolean isAtributoExterno = (politica.getPadrao() == Padrao.CADES || politica.getPadrao() == Padrao.XADES)&&politica.getPerfil().isPBAD(); 
		try {
			final List<X509LCR> listaLcrExterna = gerenciadorCadeia.getLCR(cadeia);
			if(isAtributoExterno){
				registrarStatus("info.carimbo.revocationValues.externos", statusCarimbo, null, null);
			}
			if(respostaOcsp==null || (respostaOcsp!=null && ocspUtilizado)){
				cadeia.remove(0);
			}	
			// External CRLs are appended after any embedded CRLs already paired by the caller.
			for (final X509LCR x509lcr : listaLcrExterna) {
				cadeiaLcrCarimbo.add(x509lcr);
			}	
			return cadeiaLcrCarimbo;
		} catch (final Exception e1) {
			if(isAtributoExterno){
				registrarStatus("info.carimbo.revocationValues.externos.erro", statusCarimbo, null, null);
			}	
			if(respostaOcsp==null || (respostaOcsp!=null && ocspUtilizado)){
				cadeia.remove(0);
			}	
			// On failure the returned list is a new empty one, not cadeiaLcrCarimbo.
			return new ArrayList<X509LCR>();
		}
	}
	
	
	/**
	 * Fetches the signer's chain through the chain manager, returning an empty list if that
	 * throws; the informational messages follow the same CADES or XADES with PBAD rule as for
	 * CRLs.
	 */
	private List<X509Certificado> obterCadeiaExterna(final StatusCarimbo statusCarimbo, final AssinaturaCarimbo assinaturaCarimbo) {
		List<X509Certificado> respostaExterna ;
		
		final boolean informarAtributosExternos = (politica.getPadrao() == Padrao.CADES || politica.getPadrao() == Padrao.XADES)&&politica.getPerfil().isPBAD(); 
		try {
			respostaExterna = gerenciadorCadeia.getCadeia(assinaturaCarimbo.getSignatario());
			if(informarAtributosExternos){
				registrarStatus("info.carimbo.certValues.externos", statusCarimbo, null, null);
			}
		} catch (final Exception e) {
			respostaExterna = new ArrayList<X509Certificado>();
			if(informarAtributosExternos){
				registrarStatus("info.carimbo.certValues.externos.erro", statusCarimbo, null, null);
			}

		}
		return respostaExterna;
	}
	
	
	
	/**
	 * Replaces any chain status on the token with one holding a single invalid certificate status,
	 * then marks the token invalid for integrity, chain and certificate.
	 */
	private void marcarCadeiaInvalida(final StatusCarimbo statusCarimbo, final String mensagem, final boolean ausente){
		final StatusCadeiaVerificacao statusCadeiaCarimbo = new StatusCadeiaVerificacao(StatusVerificacaoEnum.INVALIDO);
		final StatusCertificadoVerificacao statusCertificado = new StatusCertificadoVerificacao(StatusVerificacaoEnum.INVALIDO);
		// ausente distinguishes a certificate that could not be read from the token's structure
		// from one simply not present.
		if(ausente){
			registrarStatus("erro.certificado.ausente.estrutura", statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
		}else{
			registrarStatus("erro.certificado.ausente", statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
		}	
		statusCadeiaCarimbo.adicionarStatusCertificado(statusCertificado);
		registrarStatus(mensagem, statusCadeiaCarimbo, null, StatusVerificacaoEnum.INVALIDO);
		statusCarimbo.setStatusCadeiaCarimbo(statusCadeiaCarimbo);
		registrarStatus("erro.carimbo.assinatura.integridade.certificado.ausente", statusCarimbo, null, StatusVerificacaoEnum.INVALIDO);	
		registrarStatus("erro.carimbo.cadeia", statusCarimbo, null, StatusVerificacaoEnum.INVALIDO);
		registrarStatus("erro.carimbo.certificado", statusCarimbo, null, StatusVerificacaoEnum.INVALIDO);
		
	}

	/**
	 * Maps the attribute, given by identifier or name, to a stage and its message keys; anything
	 * that is neither the signature timestamp nor the SigAndRefs timestamp is treated as an
	 * archive timestamp.
	 */
	private EtapaAssinatura identificarTipoCarimbo(final String atributo ){
		if(atributo.equals("1.2.840.113549.1.9.16.2.14") || atributo.equals("SignatureTimeStamp") ){	
			mensagemAusente = "erro.assinatura.atributo.obrigatorio.ausente.signatureTimeStampToken";
			mensagemNaoPermitido = "alerta.assinatura.atributo.nao.permitido.presente.signatureTimeStampToken";
			alertaCarimbo = "alerta.assinatura.carimbo.signatureTimeStampToken";
			return EtapaAssinatura.Assinatura;
		}else if(atributo.equals("1.2.840.113549.1.9.16.2.25") || atributo.equals("SigAndRefsTimeStamp")){
			mensagemAusente = "erro.assinatura.atributo.obrigatorio.ausente.escTimeStamp";
			mensagemNaoPermitido = "alerta.assinatura.atributo.nao.permitido.presente.escTimeStamp";
			alertaCarimbo = "alerta.assinatura.carimbo.escTimeStamp";
			return EtapaAssinatura.Referencia;	
		}else{
			mensagemAusente = "erro.assinatura.atributo.obrigatorio.ausente.archiveTimestamp";
			mensagemNaoPermitido = "alerta.assinatura.atributo.nao.permitido.presente.archiveTimestamp";
			alertaCarimbo = "alerta.assinatura.carimbo.archiveTimestamp";
			return EtapaAssinatura.Arquivamento;
		}			
	}	
}
