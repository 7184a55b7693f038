package br.com.seldetra.x509.verificador.ocsp;

import br.com.seldetra.comuns.status.StatusCertificadoVerificacao;
import br.com.seldetra.comuns.status.StatusRevogacaoCertificado;
import br.com.seldetra.comuns.status.base.ChaveDescricao;
import br.com.seldetra.comuns.status.base.DadosOCSP;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificadoPropositoInvalido;
import br.com.seldetra.x509.lcr.StatusRevogacao;
import br.com.seldetra.x509.ocsp.ClienteOCSP;
import br.com.seldetra.x509.ocsp.RespostaIndividual;
import br.com.seldetra.x509.ocsp.RespostaOCSP;
import br.com.seldetra.x509.ocsp.RespostaOCSPBasica;
import br.com.seldetra.x509.ocsp.cache.CacheRespostaOCSPEmMemoria;
import br.com.seldetra.x509.ocsp.excecoes.ExcecaoOCSP;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.Mensagens;
import br.com.seldetra.x509.util.X509Util;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Classe responsável por realizar a verificação utilizando OCSP
 */
public class VerificadorOCSP {

	/*
	 * Cache de respostas OCSP
	 */
	private final CacheRespostaOCSPEmMemoria cache;

	/*
	 * Cliente OCSP para realizar consulta online
	 */
	private ClienteOCSP clienteOCSP;

	/*
	 * Tempo de validade de uma resposta OCSP. Esse tempo tem como valor padrão
	 * 12 horas
	 */
	private long validadeOCSP = 1000L * 60L * 60L * 12L;

	/*
	 * Variável indicando que deve ser realizada a consulta online do certificado
	 * via protocolo OCSP
	 */
	private boolean baixarOCSP;

	/**
	 * Construtor
	 * 
	 * @param cache
	 *            Cache de respostas OCSP; se nulo, um novo cache é criado
	 * @param clienteOCSP
	 *            Cliente que será utilizado para realizar consulta online
	 * 
	 * @see VerificadorOCSP
	 * @see CacheRespostaOCSPEmMemoria
	 */
	public VerificadorOCSP(CacheRespostaOCSPEmMemoria cache, ClienteOCSP clienteOCSP) {
		this.clienteOCSP = clienteOCSP;
		if (null != cache)
			this.cache = cache;
		else
			this.cache = new CacheRespostaOCSPEmMemoria();
	}

	/**
	 * Define a validade das respostas OCSP em milissegundos
	 * 
	 * @param validade
	 *            Valor em milissegundos
	 */
	public void setValidadeOCSP(long validade) {
		this.validadeOCSP = validade;
	}

	/**
	 * Define que deve ser realizada consulta OCSP online
	 * 
	 * @param baixarOCSP
	 *            Booleano indicando se deve ser realizada consulta via protocolo
	 *            OCSP
	 */
	public void setBaixarOCSP(boolean baixarOCSP) {
		this.baixarOCSP = baixarOCSP;
	}

	/**
	 * Verificar a validade da resposta
	 * 
	 * @param request
	 *            Requisição OCSP
	 * @param resposta
	 *            Resposta OCSP
	 * @param certificadoEmissor
	 *            Certificado emissor
	 * @throws ExcecaoOCSP
	 *             Caso a resposta não atenda a requisição
	 */
	public void validarRequisicaoResposta(OCSPReq request, RespostaOCSP resposta, X509Certificado certificadoEmissor)
			throws ExcecaoOCSP {
		verificarRespostasRequisicao(request, resposta);
		final X509Certificado signatario = localizarSignatario(resposta, certificadoEmissor);
		verificarAssinaturaOCSP(resposta, certificadoEmissor, signatario);
		verificarValidadeResposta(resposta, new Date());
		final byte[] nonceRequisicao;
		try {
			nonceRequisicao = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce).getEncoded();
		} catch (IOException e) {
			throw new ExcecaoOCSP(e);
		}
		verificarNonce(nonceRequisicao, resposta.getNonce());
	}

	/**
	 * Verifica se o certificado está revogado, utilizado o servidor OCSP ou utiliza
	 * respostas armazenadas em cache
	 * 
	 * @param certificado
	 *            Certificado a ser verificado
	 * @param certificadoEmissor
	 *            Certificado emissor
	 * @param dataAssinatura
	 *            Data em que foi realizada a assinatura
	 * 
	 * @return Status de verificação
	 */
	public StatusCertificadoVerificacao verificarCertificado(X509Certificado certificado,
			X509Certificado certificadoEmissor, Date dataAssinatura) {
		// Status "inicial" sendo válido; uma resposta obtida, ou uma consulta
		// feita, que falha na verificação o torna inválido
		final StatusCertificadoVerificacao status = new StatusCertificadoVerificacao(StatusVerificacaoEnum.VALIDO);

		RespostaOCSPBasica resposta = null;

		// Obtém a resposta OCSP do cache ou via consulta online
		if (null == (resposta = obterRespostaBasica(certificado, certificadoEmissor, dataAssinatura, status))) {
			return status;
		}

		// Adiciona a resposta válida verificada
		cache.adicionarResposta(resposta);

		// A resposta é válida, então pode colocar o status do OCSP
		status.setDadosOCSP(new DadosOCSP(resposta));

		final StatusRevogacao statusRevogacao;
		if (null != (statusRevogacao = resposta.getStatusRevogacao(certificado.getNumeroSerial(), dataAssinatura))) {
			status.setStatusRevogacao(new StatusRevogacaoCertificado(statusRevogacao));
		}

		return status;
	}

	/*
	 * Baixa a resposta OCSP de acordo com os parâmetros informados
	 */
	private RespostaOCSPBasica obterRespostaBasica(X509Certificado certificado, X509Certificado emissor,
			Date dataVerificacao, StatusCertificadoVerificacao status) {

		RespostaOCSPBasica resposta = null;
		try {

			String chave = gerarChaveCache(certificado, emissor);
			resposta = (RespostaOCSPBasica) cache.get(chave);

			// Remove todas as requisições armazenadas dos clientes já utilizados
			if (null != clienteOCSP)
				clienteOCSP.removeTodasRequisicoes();

			if (null == resposta && (null != clienteOCSP || baixarOCSP)) {
				if (null == clienteOCSP)
					clienteOCSP = new ClienteOCSP();
				clienteOCSP.addEntradaRequisicao(emissor, certificado);
				clienteOCSP.sendRequisicao();
				resposta = clienteOCSP.getResposta();
			}

			if (null != clienteOCSP && clienteOCSP.getRequest() != null) {
				verificarRespostasRequisicao(clienteOCSP.getRequest(), resposta);
				byte[] nonceRequisicao = clienteOCSP.getRequest()
						.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce).getEncoded();
				verificarNonce(nonceRequisicao, resposta.getNonce());
			}

			final X509Certificado signatario = localizarSignatario(resposta, emissor);
			verificarAssinaturaOCSP(resposta, emissor, signatario);

			verificarValidadeResposta(resposta, dataVerificacao);

		} catch (Exception e) {
			// Sem resposta em cache nem consulta pedida não há o que verificar
			if (null != resposta || null != clienteOCSP) {
				status.setStatusVerificacao(StatusVerificacaoEnum.INVALIDO);
				final ChaveDescricao erro = new ChaveDescricao("excecao.x509.ocsp", Mensagens.getInstance().getString("excecao.x509.ocsp"));
				erro.setExcecao(e);
				status.getListaErros().add(erro);
			}
			return null;
		}

		return resposta;
	}

	/*
	 * Cria a chave utilizada para o cache
	 */
	private static String gerarChaveCache(X509Certificado certificado, X509Certificado certificadoEmissor) {
		try {
			DigestCalculatorProvider digCalcProv = new JcaDigestCalculatorProviderBuilder().build();
			DigestCalculator digCalc = digCalcProv.get(CertificateID.HASH_SHA1);
			CertificateID id = new CertificateID(digCalc,
					new JcaX509CertificateHolder(certificadoEmissor.getX509Certificate()),
					certificado.getNumeroSerial());
			String chaveCache = X509Util.calcularHashString(AlgoritmoHash.SHA1, id.toASN1Primitive().getEncoded("DER"));
			return chaveCache;
		} catch (Exception e) {
			return "";
		}
	}

	/*
	 * Verificar se o signatário é o mesmo emissor do certificado
	 */
	private static boolean mesmoSignatario(X509Certificado certificado, X509Certificado signatario)
			throws ExcecaoOCSP {
		if ((null == signatario) || (null == certificado)) {
			throw new ExcecaoOCSP("excecao.x509.ocsp.signatario.ausente");
		}

		return signatario.equals(certificado);
	}

	/*
	 * Localizar o certificado signatário da resposta OCSP
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static X509Certificado localizarSignatario(RespostaOCSPBasica resposta, X509Certificado certificado) {
		X509Certificado signatario = null;
		for (final X509Certificado cert : (List<X509Certificado>) (List) resposta.getCertificados()) {
			if (resposta.getChaveEntidadeSignatario() != null) {
				if (resposta.getChaveEntidadeSignatario().equals(cert.getChaveDeEntidade())) {
					signatario = cert;
					break;
				}
			} else {
				if (resposta.getDnSignatario().toX500Principal()
						.equals(cert.getX509Certificate().getSubjectX500Principal())) {
					signatario = cert;
					break;
				}
			}
		}

		// Verificar do próprio certificado
		if (null == signatario && null != certificado) {
			if (resposta.getChaveEntidadeSignatario() != null
					&& resposta.getChaveEntidadeSignatario().equals(certificado.getChaveDeEntidade())) {
				signatario = certificado;
			} else if (resposta.getDnSignatario().toX500Principal()
					.equals(certificado.getX509Certificate().getSubjectX500Principal())) {
				signatario = certificado;
			}
		}
		return signatario;
	}

	/*
	 * Verificar as respostas individuais em conjunto com a requisição
	 */
	private static void verificarRespostasRequisicao(OCSPReq requisicao, RespostaOCSPBasica resposta)
			throws ExcecaoOCSP {
		for (final Req req : requisicao.getRequestList()) {
			boolean existeReq = false;
			for (int ii = 0; ii < resposta.getRespostas().size(); ii++) {
				if (((RespostaIndividual) resposta.getRespostas().get(ii)).verificarCertID(req.getCertID())) {
					existeReq = true;
					break;
				}
			}
			if (!existeReq) {
				throw new ExcecaoOCSP("excecao.x509.ocsp.resposta.ausente",
						new Object[] { req.getCertID().getSerialNumber() });
			}
		}
	}

	/*
	 * Verifica a validade da resposta OCSP
	 */
	private void verificarValidadeResposta(RespostaOCSPBasica resposta, final Date dataVerificacao)
			throws ExcecaoOCSP {
		for (int ii = 0; ii < resposta.getRespostas().size(); ii++) {
			RespostaIndividual rr = (RespostaIndividual) resposta.getRespostas().get(ii);
			if (Math.abs(dataVerificacao.getTime() - rr.getDataPublicacao().getTime()) > validadeOCSP) {
				throw new ExcecaoOCSP("excecao.x509.ocsp.resposta.ainda.nao.valida");
			}

			// Se a data de atualização for informada e anterior à data de
			// verificação, a resposta está expirada
			if (rr.getDataAtualizacao() != null) {

				if (rr.getDataAtualizacao().before(dataVerificacao)) {
					throw new ExcecaoOCSP("excecao.x509.ocsp.resposta.expirada");
				}
			}
		}
	}

	/*
	 * Verifica a assinatura OCSP com o signatário informado
	 */
	private static void verificarAssinaturaOCSP(RespostaOCSPBasica resposta, X509Certificado certificado,
			X509Certificado signatario) throws ExcecaoOCSP {
		boolean mesmoSignatario = mesmoSignatario(certificado, signatario);
		if (!resposta.isEmitida(signatario)) {
			throw new ExcecaoOCSP("excecao.x509.ocsp.assinatura.invalida");
		} else if (!mesmoSignatario && null != certificado && !signatario.isEmitido(certificado)) {
			// Signatário emitiu certificado
			throw new ExcecaoOCSP("excecao.x509.ocsp.signatario.invalido");
		} else if (!mesmoSignatario) {
			try {
				signatario.atendePropositoAssinaturaOCSP();
			} catch (final ExcecaoCertificadoPropositoInvalido e) {
				throw new ExcecaoOCSP("excecao.x509.ocsp.proposito.invalido", e);
			}
		}
	}

	/*
	 * Verifica se o nonce é o mesmo na resposta e requisição OCSP
	 */
	private static void verificarNonce(byte[] nonceRequisicao, byte[] nonceResposta) throws ExcecaoOCSP {
		if (null == nonceRequisicao || null == nonceResposta)
			return;
		if (!Arrays.equals(nonceRequisicao, nonceResposta)) {
			throw new ExcecaoOCSP("excecao.x509.ocsp.nonce");
		}
	}
}
