/*
 * Runs certificate-chain verification for either a document signature or a timestamp and writes
 * the results onto the status given at construction. The constructor picks signature or timestamp
 * message keys by the status's type. Callers then supply the chain verifier and the dates through
 * the setters before calling verificarCadeia. That method skips verification when the context
 * disables it; otherwise it delegates to VerificadorCadeia, checks key purposes, optionally checks
 * the root against the policy's trust anchors, stores the chain status, and raises errors or
 * alerts.
 */
package br.com.seldetra.signer.base.verificacao.atributos;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusCadeiaVerificacao;
import br.com.seldetra.comuns.status.StatusCarimbo;
import br.com.seldetra.comuns.status.StatusCertificadoVerificacao;
import br.com.seldetra.comuns.status.base.StatusAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.AncoraConfiavel;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.x509.certificado.KeyUsage;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.X509ExtendedKeyUsage;
import br.com.seldetra.x509.verificador.cadeia.VerificadorCadeia;

import java.util.Date;

public class VerificacaoCadeia extends VerificacaoAtributo{

	/**
	 * The methods below cast this to StatusAssinaturaAbstract or StatusCarimbo according to the
	 * assinatura flag, so any other type fails the StatusCarimbo cast.
	 */
	private final StatusAbstract status;

	// Dados de verificação da cadeia.
	private VerificadorCadeia verificador;
	/**
	 * Both dates are passed unchanged to VerificadorCadeia.verificarCadeia.
	 */
	private Date dataCertificada;
	private Date dataDeclarada;
	/**
	 * Selects the purpose check, the policy's anchor list and which status setter receives the
	 * chain.
	 */
	private boolean assinatura;
	private final ContextoVerificacao contexto;

	/**
	 * Message keys with a signature or timestamp prefix, chosen in the constructor.
	 */
	private String alertaCadeia;
	private String alertaCertificado;
	private String erroCadeia;
	private String erroCertificado;

	public VerificacaoCadeia(StatusAbstract status, ContextoVerificacao contexto) {
		super();
		this.status = status;
		if (status instanceof StatusAssinaturaAbstract) {
			assinatura = true;
			alertaCadeia = "alerta.assinatura.cadeia";
			alertaCertificado = "alerta.assinatura.certificado";
			erroCadeia = "erro.assinatura.cadeia";
			erroCertificado = "erro.assinatura.certificado";
		} else {
			assinatura = false;
			alertaCadeia = "alerta.carimbo.cadeia";
			alertaCertificado = "alerta.carimbo.certificado";
			erroCadeia = "erro.carimbo.cadeia";
			erroCertificado = "erro.carimbo.certificado";
		}
		this.contexto = contexto;
	}

	/**
	 * Must be set before verificarCadeia whenever chain checking is enabled, because that path
	 * dereferences verificador.
	 */
	public void setVerificador(VerificadorCadeia verificador) {
		this.verificador = verificador; 
	}

	public void setDataCertificada(Date dataCertificada) {
		this.dataCertificada = dataCertificada;
	}

	public void setDataDeclarada(Date dataDeclarada) {
		this.dataDeclarada = dataDeclarada;
	}

	public void verificarCadeia(X509Certificado certificado, PoliticaAssinatura politica){
		
		//Verifica se contexto solicitou verificação da cadeia.
		if (!contexto.isVerificarCadeia()) {
			// Stores a placeholder chain status so the status object still carries one.
			this.registrarCadeiaNaoVerificada(certificado);
			return;
		}
		
		//Gerência cadeia de verificação
		this.verificador.setModoICPBrasil(contexto.isModoICPBrasil());
		
		StatusCadeiaVerificacao statusCadeiaVerificada = this.verificador.verificarCadeia(certificado, this.dataCertificada, this.dataDeclarada);
		StatusCertificadoVerificacao statusCertificadoVerificado = statusCadeiaVerificada.getStatusCertificadoVerificado();

		
		//Propósito assinatura;
		if (this.assinatura) {
			verificarPropositoAssinatura(statusCertificadoVerificado);
		} else {
			verificarPropositoCarimbo(statusCertificadoVerificado);			
		}
		
		//Verificar raiz confiavel ICP, se houver política e modo ICP Brasil
		if(politica != null && contexto.isModoICPBrasil()) {
			boolean raizConfiavel = false;
			// The first entry of the chain's status list is the certificate compared with the
			// trust anchors.
			X509Certificado certificadoRaiz = statusCadeiaVerificada.getStatus().get(0).getCertificado();
			for (AncoraConfiavel ancora : this.assinatura? politica.getRaizesConfiaveis() : politica.getRaizesConfiaveisCarimbo()) {
				if(ancora.getCertificadoRaiz().equals(certificadoRaiz)) {
					raizConfiavel = true;
					break;
				}
			}
			
			//Somente o perfil PBAD exige que a raiz conste da política.
			if(!politica.getPerfil().isPBAD()) raizConfiavel = true;
			
			//Adiciona status de um ou todos os certificados da cadeia
			if(!raizConfiavel) {
				// Every certificate in the chain receives the policy error, so a three-certificate
				// chain gets three INVALIDO entries.
				for (StatusCertificadoVerificacao stt : statusCadeiaVerificada.getStatus()) {
					registrarStatus("erro.certificado.nao.confiavel.politica.assinatura", stt, null, StatusVerificacaoEnum.INVALIDO);
				}
			}
		}
		
		//Adiciona informações do status.
		if (this.assinatura) {
			((StatusAssinaturaAbstract) this.status).setStatusCadeiaAssinatura(statusCadeiaVerificada);
		} else {
			((StatusCarimbo) this.status).setStatusCadeiaCarimbo(statusCadeiaVerificada);
		}
		
		//Adiciona status de exceção.
		if (statusCadeiaVerificada.getStatusVerificacao().ordinal() > 1) {
			// Reached for a chain status whose ordinal is above 1, that is, one declared after the
			// second StatusVerificacaoEnum constant.
			registrarStatus(erroCadeia, this.status, null, StatusVerificacaoEnum.INVALIDO);
		} else if (statusCadeiaVerificada.getStatusVerificacao() == StatusVerificacaoEnum.VALIDO_COM_ALERTA) {
			registrarStatus(alertaCadeia, this.status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
		} 

		// The same rule applies to the end certificate's own status, so chain problems and
		// certificate problems are reported under separate keys.
		if (statusCertificadoVerificado.getStatusVerificacao().ordinal() > 1) {
			registrarStatus(erroCertificado, this.status, null, StatusVerificacaoEnum.INVALIDO);
		} else if (statusCertificadoVerificado.getStatusVerificacao() == StatusVerificacaoEnum.VALIDO_COM_ALERTA) {
			registrarStatus(alertaCertificado, this.status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
		}
	}
	
	/**
	 * Collects the missing key usages as a comma-separated string; with both missing the alert
	 * argument is "DIGITAL_SIGNATURE, NON_REPUDIATION".
	 */
	private void verificarPropositoAssinatura(StatusCertificadoVerificacao status) {
		X509Certificado certificado = status.getCertificado();
		if (certificado != null) {
			String propositos = "";

			if (!certificado.existeUsoChave(KeyUsage.DIGITAL_SIGNATURE))
				propositos += "DIGITAL_SIGNATURE";
			if (!certificado.existeUsoChave(KeyUsage.NON_REPUDIATION)) {
				// The separator is added only when DIGITAL_SIGNATURE was already listed.
				if (propositos.length() > 0)
					propositos += ", ";
				propositos += "NON_REPUDIATION";
			}

			if (!propositos.isEmpty()) {
				registrarStatus("alerta.certificado.proposito.invalido", status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA, propositos);
			}
		}
	}

	private void verificarPropositoCarimbo(StatusCertificadoVerificacao status) {
		// A timestamp certificate without the time-stamping extended key usage gets an alert; a
		// null certificate is skipped.
		if (status.getCertificado() != null && !status.getCertificado().existeUsoChaveExtendido(X509ExtendedKeyUsage.KEY_USAGE_TIME_STAMPING)) {
			registrarStatus("alerta.certificado.proposito.invalido", status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA, "KEY_USAGE_TIME_STAMPING");
		}
	}
	
	private void registrarCadeiaNaoVerificada(X509Certificado certificado) {
		// The chain holds only the given certificate, marked VALIDO, and carries an informative
		// note instead of any error or alert.
		StatusCadeiaVerificacao cadeia = new StatusCadeiaVerificacao(StatusVerificacaoEnum.VALIDO);
		registrarStatus("info.cadeia.nao.verificada", cadeia, null, null);
		StatusCertificadoVerificacao certificadoVerificado = new StatusCertificadoVerificacao(StatusVerificacaoEnum.VALIDO);
		certificadoVerificado.setCertificado(certificado);
		cadeia.adicionarStatusCertificado(certificadoVerificado);
		if(this.assinatura) {
			((StatusAssinaturaAbstract)this.status).setStatusCadeiaAssinatura(cadeia);
		}else {
			((StatusCarimbo)this.status).setStatusCadeiaCarimbo(cadeia);
		}
	}
}
