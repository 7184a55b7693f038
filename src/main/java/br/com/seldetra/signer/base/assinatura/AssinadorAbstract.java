package br.com.seldetra.signer.base.assinatura;

import br.com.seldetra.comuns.status.StatusCadeiaVerificacao;
import br.com.seldetra.comuns.status.StatusCertificadoVerificacao;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.assinatura.framework.AssinadorFrameworkAbstract;
import br.com.seldetra.signer.base.enums.IdentificadorPolitica;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.lpa.GerenciadorLPA;
import br.com.seldetra.signer.base.lpa.InformacoesPolitica;
import br.com.seldetra.signer.base.lpa.LPA;
import br.com.seldetra.signer.base.lpa.excecoes.ExcecaoLPA;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.util.BaseUtil;
import br.com.seldetra.x509.certificado.KeyUsage;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoChavePrivadaIrrecuperavel;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.verificador.cadeia.VerificadorCadeia;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base for signers. It resolves the signature policy against the policy list (LPA), checks the
 * signer and the LPA signer, and signs hashes with the repository's private key. The ICP-Brasil
 * flag and the trusted and untrusted CA arrays set here are reused by policy selection and LPA
 * signer verification.
 */
public abstract class AssinadorAbstract {

	protected AssinadorFrameworkAbstract assinadorFramework;
	protected boolean modoICPBRasil;

	private final BaseUtil baseUtil = new BaseUtil();
	private String[] acsConfiaveis;
	private String[] acsNaoConfiaveis;
	private String[] acsConfiaveisAuxiliar;

	/**
	 * Passes the flag to the framework before storing it here, so both always agree.
	 * assinadorFramework must already be set, or this throws a NullPointerException.
	 */
	public void setModoICPBRasil(boolean modoICPBRasil) {
		this.assinadorFramework.setModoICPBrasil(modoICPBRasil);
		this.modoICPBRasil = modoICPBRasil;
	}

	/**
	 * A null or empty list clears the setting to null rather than storing an empty array. Null
	 * entries leave null slots at the same index in the array.
	 */
	public void setConfiaveis(List<X509Certificado> chaves) {
		if (chaves == null || chaves.isEmpty()) {
			this.acsConfiaveis = null;
		} else {
			this.acsConfiaveis = new String[chaves.size()];
			for (int i = 0; i < this.acsConfiaveis.length; i++) {
				if (chaves.get(i) != null) {
					this.acsConfiaveis[i] = chaves.get(i).getChaveDeEntidade();
				}
			}
		}
	}

	/**
	 * Stores the caller's array by reference, as do the other array setters.
	 */
	public void setConfiaveis(String[] chaves) {
		this.acsConfiaveis = chaves;
	}

	public void setACsConfiaveis(String[] chavesACConfiaveis) {
		this.acsConfiaveis = chavesACConfiaveis;
	}

	public void setACsNaoConfiaveis(List<X509Certificado> chaves) {
		if (chaves == null || chaves.isEmpty()) {
			this.acsNaoConfiaveis = null;
		} else {
			this.acsNaoConfiaveis = new String[chaves.size()];
			for (int i = 0; i < this.acsNaoConfiaveis.length; i++) {
				if (chaves.get(i) != null) {
					this.acsNaoConfiaveis[i] = chaves.get(i).getChaveDeEntidade();
				}
			}
		}
	}

	public void setACsNaoConfiaveis(String[] chavesACConiaveis) {
		this.acsNaoConfiaveis = chavesACConiaveis;
	}

	/**
	 * Responsável por assinar as informações do contexto.
	 * 
	 * @param contextoAssinatura contexto que contém todas as informações para a assinatura
	 * @return as assinaturas nos formatos informados no contexto.
	 * @throws ExcecaoSigner
	 */
	public abstract List<InputStream> assinar(ContextoAssinaturaAbstract contextoAssinatura) throws ExcecaoSigner;

	/**
	 * Valida a política informada no contexto ou, se não houver, seleciona uma a partir do perfil.
	 * 
	 * @param contextoAssinatura para verificar se foi informada a Política ou o Perfil da assinatura.
	 * @throws ExcecaoSigner caso a política seja inválida ou o perfil não tenha sido informado.
	 */
	protected void tratarPolitica(ContextoAssinaturaAbstract contextoAssinatura, Padrao padrao) throws ExcecaoSigner {
		// An explicit policy is checked against the signer certificate and the LPA dates.
		// Otherwise one is derived from the profile and written back into the context.
		if (contextoAssinatura.getPoliticaAssinatura() != null) {

			X509Certificado certificadoSignatario = contextoAssinatura.getCertificado();
			PoliticaAssinatura politicaAssinatura = contextoAssinatura.getPoliticaAssinatura();

			baseUtil.isCertificadoCompativelPolitica(certificadoSignatario, obterAutoAssinadoRaiz(certificadoSignatario), modoICPBRasil, politicaAssinatura);
			InformacoesPolitica info = GerenciadorLPA.getInstance(politicaAssinatura.getPadrao()).getLPA(politicaAssinatura.getPadrao()).getInformacoesPolitica(politicaAssinatura.getOid());

			Date dataAtual = new Date();
			// before() is strict, so a policy whose end of validity equals the current instant is
			// still accepted.
			if (info.getFimValidade().before(dataAtual)) {
				throw new ExcecaoSigner("excecao.signer.politicaAssinatura.expirada", politicaAssinatura.getPerfil(), String.valueOf(politicaAssinatura.getVersao()));
			}

			// A null revocation date means the policy is not revoked.
			if (info.getDataRevogacao() != null && info.getDataRevogacao().before(dataAtual)) {
				throw new ExcecaoSigner("excecao.signer.politicaAssinatura.revogada", politicaAssinatura.getPerfil(), String.valueOf(politicaAssinatura.getVersao()));
			}

		} else if (contextoAssinatura.getPerfilPolitica() != null) {
			PoliticaAssinatura politicaAssinatura = obterPolitica(contextoAssinatura, padrao);
			// The version is copied from the chosen policy so later steps see a concrete version
			// even when the caller gave 0.
			contextoAssinatura.setPoliticaAssinatura(politicaAssinatura);
			contextoAssinatura.setVersaoPolitica(politicaAssinatura.getVersao());
		} else {
			throw new ExcecaoSigner("excecao.signer.perfil.ausente");
		}
	}

	/**
	 * Carrega a Lista de Políticas de Assinatura.
	 * 
	 * @throws ExcecaoSigner lançada quando ocorre algum problema na Lista de Políticas de Assinaturas.
	 */
	protected void carregarLPA(Padrao padrao) throws ExcecaoSigner {

		LPA lpa = GerenciadorLPA.getInstance(padrao).getLPA(padrao);
		// An LPA whose integrity was already verified is not checked again.
		boolean lpaIntegra = lpa.isIntegridadeVerificada();
		if (!lpaIntegra) {
			lpaIntegra = lpa.verificarIntegridade(GerenciadorLPA.getInstance(padrao).getAssinaturaLPA(padrao)).getStatusVerificacao() == StatusVerificacaoEnum.VALIDO;

			if (!lpaIntegra) {
				// On a failed check the stored LPA is dropped and fetched again for one more
				// attempt. A second failure aborts.
				GerenciadorLPA.getInstance(padrao).removerLPA(padrao);

				lpa = GerenciadorLPA.getInstance(padrao).getLPA(padrao);
				lpaIntegra = lpa.verificarIntegridade(GerenciadorLPA.getInstance(padrao).getAssinaturaLPA(padrao)).getStatusVerificacao() == StatusVerificacaoEnum.VALIDO;
				if (!lpaIntegra) {
					throw new ExcecaoLPA("excecao.signer.assinatura.lpa.assinatura.nao.integra");
				}
			}
		}
		// Policies are linked only after integrity is confirmed.
		lpa.vincularPoliticas();
	}

	/**
	 * função para atualizar o atributo de política do contexto de acordo com a versão informada no contexto
	 * 
	 * @param contextoAssinatura o contexto com os dados da assinatura informados
	 * @throws ExcecaoSigner lançada quando ocorre falha na política.
	 */
	private void selecionarPolitica(ContextoAssinaturaAbstract contextoAssinatura, Padrao padrao) throws ExcecaoSigner {
		if (contextoAssinatura.getPerfilPolitica() == null) {
			throw new ExcecaoSigner("excecao.signer.perfil.ausente");
		}

		X509Certificado certificadoSignatario = contextoAssinatura.getCertificado();
		Perfil perfilPolitica = contextoAssinatura.getPerfilPolitica();
		float versaoPolitica = contextoAssinatura.getVersaoPolitica();
		PoliticaAssinatura politicaAssinatura;

		// versão informada: verifica a validade dela na LPA
		if (versaoPolitica != 0) {
			IdentificadorPolitica identificador = IdentificadorPolitica.getIdentificador(perfilPolitica, padrao);
			// String.valueOf(1.0f) would give "1.0", so version 1 is mapped to "1". Other values
			// keep the float text: 2.1f gives suffix "2.1", so the OID becomes the profile OID
			// plus ".2.1". 2.0f gives ".2.0".
			String complemento = versaoPolitica != 1 ? String.valueOf(versaoPolitica) : "1";

			String oidPolitica = identificador.getOid() + "." + complemento;

			InformacoesPolitica info = GerenciadorLPA.getInstance(padrao).getLPA(padrao).getInformacoesPolitica(oidPolitica);
			if (info != null) {
				Date dataAtual = new Date();
				// testar  a validade da política
				if (info.getFimValidade().before(dataAtual)) {
					throw new ExcecaoSigner("excecao.signer.politicaAssinatura.expirada", perfilPolitica, String.valueOf(versaoPolitica));
				}

				if (info.getDataRevogacao().before(dataAtual)) {
					throw new ExcecaoSigner("excecao.signer.politicaAssinatura.revogada", perfilPolitica, String.valueOf(versaoPolitica));
				}
			}
		}

		// políticas compatíveis com o certificado
		List<PoliticaAssinatura> politicasDisponiveis = baseUtil.getPoliticasValidasCertificado(certificadoSignatario, obterAutoAssinadoRaiz(certificadoSignatario), perfilPolitica, modoICPBRasil, padrao);
		if (politicasDisponiveis.isEmpty()) {
			throw new ExcecaoSigner("excecao.signer.politicaAssinatura.naoAdequadaParaSignatario", perfilPolitica);
		}

		// filtra pela versão informada; sem versão, usa a primeira política disponível
		if (Float.compare(versaoPolitica, 0) != 0) {
			List<PoliticaAssinatura> listaPoliticasFiltradas = new ArrayList<PoliticaAssinatura>();
			for (int i = 0; i < politicasDisponiveis.size(); i++) {
				PoliticaAssinatura buscarPolitica = politicasDisponiveis.get(i);
				if (Float.compare(versaoPolitica, buscarPolitica.getVersao()) == 0) {                                                                                                          
					listaPoliticasFiltradas.add(buscarPolitica);
				}
			}

			// se não encontrar
			if (listaPoliticasFiltradas.isEmpty()) {
				String versao = perfilPolitica + " " + versaoPolitica;
				throw new ExcecaoSigner("excecao.signer.politicaAssinatura.naoAdequadaParaSignatario.filtrandoPor.versao", new Object[] { versao });
			}

			politicaAssinatura = listaPoliticasFiltradas.get(0);
		} else {
			// Never reached with an empty list, because the empty case throws above.
			politicaAssinatura = politicasDisponiveis.get(0);
		}

		contextoAssinatura.setPoliticaAssinatura(politicaAssinatura);
		contextoAssinatura.setVersaoPolitica(politicaAssinatura.getVersao());
	}

	/**
	 * método para atualizar/obter o atributo de política do contexto de acordo com a versão informada na própria política
	 * 
	 * @param contextoAssinatura o contexto com os dados da assinatura configurados
	 * @throws ExcecaoSigner lançada quando ocorre falha na política.
	 */
	private PoliticaAssinatura obterPolitica(ContextoAssinaturaAbstract contextoAssinatura, Padrao padrao) throws ExcecaoSigner {
		X509Certificado certificadoSignatario = contextoAssinatura.getCertificado();
		Perfil perfilPolitica = contextoAssinatura.getPerfilPolitica();
		float versaoPolitica = contextoAssinatura.getVersaoPolitica();

		// versão informada: verifica a validade dela na LPA
		if (versaoPolitica != 0) {
			IdentificadorPolitica identificador = IdentificadorPolitica.getIdentificador(perfilPolitica, padrao);
			// 1.0f maps to "1", as in selecionarPolitica; 2.1f maps to "2.1".
			String complemento = versaoPolitica != 1 ? String.valueOf(versaoPolitica) : "1";

			String oidPolitica = identificador.getOid() + "." + complemento;

			InformacoesPolitica info = GerenciadorLPA.getInstance(padrao).getLPA(padrao).getInformacoesPolitica(oidPolitica);

			if (info != null) {
				Date dataAtual = new Date();
				// testar a validade da política
				if (info.getFimValidade().before(dataAtual)) {
					throw new ExcecaoSigner("excecao.signer.politicaAssinatura.expirada", perfilPolitica, String.valueOf(versaoPolitica));
				}
				if (info.getDataRevogacao() != null && info.getDataRevogacao().before(dataAtual)) {
					throw new ExcecaoSigner("excecao.signer.politicaAssinatura.revogada", perfilPolitica, String.valueOf(versaoPolitica));
				}
			}
		}

		// políticas compatíveis com certificado
		List<PoliticaAssinatura> politicasDisponiveis = baseUtil.getPoliticasValidasCertificado(certificadoSignatario, obterAutoAssinadoRaiz(certificadoSignatario), perfilPolitica, modoICPBRasil, padrao);
		if (politicasDisponiveis.isEmpty()) {
			throw new ExcecaoSigner("excecao.signer.politicaAssinatura.naoAdequadaParaSignatario", perfilPolitica);
		}

		// filtra pela versão informada; sem versão, usa a primeira política disponível
		if (Float.compare(versaoPolitica, 0) != 0) {
			List<PoliticaAssinatura> listaPoliticasFiltradas = new ArrayList<PoliticaAssinatura>();

			for (int i = 0; i < politicasDisponiveis.size(); i++) {
				PoliticaAssinatura buscarPolitica = politicasDisponiveis.get(i);
				if (Float.compare(versaoPolitica, buscarPolitica.getVersao()) == 0) {
					listaPoliticasFiltradas.add(buscarPolitica);
				}
			}

			// se não encontrar
			if (listaPoliticasFiltradas.isEmpty()) {
				String versao = perfilPolitica + " " + versaoPolitica;
				throw new ExcecaoSigner("excecao.signer.politicaAssinatura.naoAdequadaParaSignatario.filtrandoPor.versao", new Object[] { versao });
			}

			return listaPoliticasFiltradas.get(0);
		} else {
			return politicasDisponiveis.get(0);
		}
	}

	/**
	 * Valida a política do contexto quanto ao certificado do signatário, à validade e à revogação.
	 * 
	 * @param contextoAssinatura o contexto com os dados da assinatura configurados.
	 * 
	 * @throws ExcecaoSigner
	 */
	private void validarPolitica(ContextoAssinaturaAbstract contextoAssinatura) throws ExcecaoSigner {

		X509Certificado certificadoSignatario = contextoAssinatura.getCertificado();
		PoliticaAssinatura politicaAssinatura = contextoAssinatura.getPoliticaAssinatura();

		baseUtil.isCertificadoCompativelPolitica(certificadoSignatario, obterAutoAssinadoRaiz(certificadoSignatario), modoICPBRasil, politicaAssinatura);

		InformacoesPolitica info = GerenciadorLPA.getInstance(politicaAssinatura.getPadrao()).getLPA(politicaAssinatura.getPadrao()).getInformacoesPolitica(politicaAssinatura.getOid());

		Date dataAtual = new Date();
		// testar a validade da política
		if (info.getFimValidade().before(dataAtual)) {
			throw new ExcecaoSigner("excecao.signer.politicaAssinatura.expirada", politicaAssinatura.getPerfil(), String.valueOf(politicaAssinatura.getVersao()));
		}
		if (info.getDataRevogacao() != null && info.getDataRevogacao().before(dataAtual)) {
			throw new ExcecaoSigner("excecao.signer.politicaAssinatura.revogada", politicaAssinatura.getPerfil(), String.valueOf(politicaAssinatura.getVersao()));
		}
	}

	/**
	 * Verifica se o certificado é auto-assinado ou obtém o certificado auto-assinado da raiz se estiver no modo ICP-Brasil.
	 * 
	 * @param certificado
	 * @return o próprio certificado, o autoassinado do fim da cadeia ou null
	 * @throws ExcecaoSigner somente está sendo lançada se tentar obter o autoassinado no modo ICP-Brasil e houverem problemas para obter
	 *             o certificado ou a cadeia.
	 */
	private X509Certificado obterAutoAssinadoRaiz(X509Certificado certificado) throws ExcecaoSigner {
		// A self-signed certificate is its own root. Outside ICP-Brasil mode a certificate that is
		// not self-signed yields null.
		if (certificado != null && certificado.isAutoAssinadoSimples()) {
			return certificado;
		}

		if (modoICPBRasil) {
			// verifique se é possível obter a cadeia e se o último é auto assinado
			List<X509Certificado> cadeia = assinadorFramework.getContextoAssinador().getCadeia(certificado);
			// The last element of the chain is taken as the root, and only if it is self-signed.
			if (cadeia != null && !cadeia.isEmpty() && cadeia.get(cadeia.size() - 1).isAutoAssinadoSimples()) {
				return cadeia.get(cadeia.size() - 1);
			}
		}
		return null;
	}

	/**
	 * Este método é responsável por realizar a assinatura do hash com o certificado do signatário.
	 * 
	 * @param hashesParaAssinar lista com o array de bytes contendo o hash de cada assinatura.
	 * @param certificadoSignatario certificado utilizado para assinar os hashes.
	 * @param algoritmoHash algoritmo de hash utilizado para calcular a assinatura
	 * @return Lista_de array de bytes referente às assinaturas para cada hash.
	 * @throws ExcecaoSigner empacota as exceções lançadas.
	 */
	protected List<byte[]> assinaComChavePrivada(List<byte[]> hashesParaAssinar, X509Certificado certificadoSignatario, AlgoritmoHash algoritmoHash) throws ExcecaoSigner {
		List<byte[]> listaAssinaturas = new ArrayList<byte[]>();

		if (assinadorFramework.getContextoAssinador().getRepositorio() == null) {
			throw new ExcecaoSigner("excecao.signer.repositorio.ausente");
		}

		if (algoritmoHash == null) {
			throw new ExcecaoSigner("excecao.signer.algoritmoHash.ausente");
		}

		PrivateKey chavePrivada = obterChavePrivada(certificadoSignatario.getAlias());
		// The algorithm name digests whatever bytes are passed to update, so each list entry is
		// treated as the data to be signed.
		Signature signature = criarSignature(algoritmoHash, chavePrivada);
		try {
			signature.initSign(chavePrivada);
			// Signatures are returned in the same order as the input hashes, one per entry. An
			// empty list yields an empty result.
			for (int i = 0; i < hashesParaAssinar.size(); i++) {
				byte[] hash = hashesParaAssinar.get(i);
				signature.update(hash);
				// Under JCA, sign() resets the object to its post-initSign state, so the same
				// instance serves the next hash.
				byte[] assinatura = signature.sign();
				listaAssinaturas.add(assinatura);

				// no provider Mozilla-JSS a assinatura é reinicializada a cada hash
				if ("Mozilla-JSS".equals(signature.getProvider().getName())) {
					signature.initSign(chavePrivada);
				}
			}
		} catch (Exception exception) {
			// Any failure aborts the whole batch. No partial list is returned.
			throw this.encapsularExcecao(exception);
		}
		return listaAssinaturas;
	}

	/**
	 * embrulha a Signature de acordo com cada Repositorio para permitir novos repositorios
	 * 
	 * @param algoritmoHash
	 *            algoritmo para a signature
	 * 
	 * @param chavePrivada
	 * 
	 * @return a instância de Signature para assinar
	 * 
	 * @throws ExcecaoSigner
	 */
	private Signature criarSignature(AlgoritmoHash algoritmoHash, PrivateKey chavePrivada) throws ExcecaoSigner {
		// assinatura
		Provider provider;
		try {
			provider = assinadorFramework.getContextoAssinador().getRepositorio().getProvider();
		} catch (ExcecaoX509Repositorio exception) {
			throw new ExcecaoSigner("excecao.signer.certificado.chavePrivada", exception);
		}

		// repositórios Apple e Arquivo assinam com o provider BC
		if (provider.getName().contains("Apple") || provider.getName().contains("Arquivo")) {
			provider = Security.getProvider("BC");
		} else if ("SunJSSE".equals(provider.getName()) || "SUN".equals(provider.getName())) {
			// para SunJSSE (PKCS#12 no Java 8) e SUN (PKCS#12/JKS a partir do Java 9) a Signature usa o provider padrão
			provider = null;
		}

		// Assinatura
		String algoritmoAssinatura = chavePrivada.getAlgorithm();
		// EC keys need the JCA name ECDSA, except under Mozilla-JSS, which keeps "EC". A constant
		// named SHA256 with an EC key gives "SHA256withECDSA"; with an RSA key it gives
		// "SHA256withRSA".
		if ("EC".equals(algoritmoAssinatura) && (provider == null || !"Mozilla-JSS".equals(provider.getName()))) {
			algoritmoAssinatura = "ECDSA";
		}
		String padrao = algoritmoHash.name().toUpperCase() + "with" + algoritmoAssinatura;
		Signature signature;
		try {
			// sem provider definido, usa o provider padrão
			if(provider != null) {
				signature = Signature.getInstance(padrao, provider);
			} else {
				signature = Signature.getInstance(padrao);
			}			
		} catch (NoSuchAlgorithmException exception) {
			throw new ExcecaoSigner("excecao.signer.algoritmoHash.ausente", exception);
		}
		return signature;
	}

	/**
	 * Recupera a chave privada.
	 * 
	 * @param alias String alias necessária para recuperar a chave privada.
	 * 
	 * @return PrivateKey chave privada do certificado utilizado para assinar.
	 * @throws ExcecaoSigner empacota a exceção de chave não recuperada.
	 */
	private PrivateKey obterChavePrivada(String alias) throws ExcecaoSigner {
		PrivateKey chavePrivada;
		try {
			// The key is requested by the certificate alias with a null second argument.
			chavePrivada = assinadorFramework.getContextoAssinador().getRepositorio().getChavePrivada(alias, null);
		} catch (ExcecaoX509Repositorio exception) {
			throw new ExcecaoSigner("excecao.signer.certificado.chavePrivada", exception, new Object[] { alias });
		} catch (Exception exception) {
			throw encapsularExcecao(exception);
		}
		// A repository that returns no key is reported as an unrecoverable private key rather than
		// a null pointer.
		if (chavePrivada == null) {
			throw new ExcecaoSigner(new ExcecaoChavePrivadaIrrecuperavel("excecao.signer.chave.naoEncontrada"));
		}
		return chavePrivada;
	}

	/**
	 * Encapsula exceções ExcecaoJCEMSKS com a chave de mensagem delas, caso contrário encapsula como exceção genérica
	 * 
	 * @param exception exceção genérica
	 * @return exceção do signer
	 * @throws ExcecaoSigner exceção do signer
	 */
	private ExcecaoSigner encapsularExcecao(Exception exception) throws ExcecaoSigner {
		// The type is matched by class name, so no compile-time reference to it is needed. If its
		// key cannot be read, it falls back to the generic wrapper.
		if (exception.getClass().getName().contains("ExcecaoJCEMSKS")) {
			String mensagem = obterChaveExcecao(exception);
			if (mensagem != null) {
				// The message key comes from the exception, and its original message is passed as
				// the argument.
				return new ExcecaoSigner(mensagem, exception.getMessage(), exception);
			}
		}
		return new ExcecaoSigner(exception);
	}

	/**
	 * Obtém a chave da exceção para obter a mensagem.
	 * 
	 * 
	 * @param exception exceção para obter a chave
	 * @return a chave da exceção
	 */

	private static String obterChaveExcecao(Exception exception) {
		try {
			// getDeclaredMethod finds only a getChave declared on the concrete class, not an
			// inherited one. Any reflection failure returns null.
			Class<?> clazz = Class.forName(exception.getClass().getName());
			Object objetoCast = clazz.cast(exception);
			Class<?>[] tipos = new Class[] {};
			Object[] argumentos = new Object[] {};
			Method getChave = clazz.getDeclaredMethod("getChave", tipos);
			return (String) getChave.invoke(objetoCast, argumentos);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Checks the LPA signer's chain and revocation status, then its key usage.
	 */
	protected void verificarLPA(PoliticaAssinatura politicaAssinatura, Perfil perfil) throws ExcecaoLPA {

		// somente perfis PBAD exigem a verificação do signatário da LPA
		if (politicaAssinatura != null && !politicaAssinatura.getPerfil().isPBAD() || !perfil.isPBAD()) {
			return;
		}

		ContextoAssinador contexto = assinadorFramework.getContextoAssinador();
		VerificadorCadeia verificadorCadeia = new VerificadorCadeia(contexto.getCacheLCR(), contexto.getGerenciadorCadeiaCertificacao());
		verificadorCadeia.setACsNaoConfiaveis(this.acsNaoConfiaveis);
		verificadorCadeia.setBaixador(contexto.getBaixadorLCR());
		verificadorCadeia.setConfiaveis(this.acsConfiaveis);
		// Only the trusted keys from setConfiaveis/setACsConfiaveis are used here. The separate
		// CA-trust list is cleared on the verifier.
		verificadorCadeia.setACsConfiaveis(null);
		verificadorCadeia.setModoICPBrasil(this.modoICPBRasil);
		// Missing intermediates may be fetched through AIA, and revocation is checked through the
		// context's CRL cache and downloader.
		verificadorCadeia.setObterCertificadosPorAIA(true);
		verificadorCadeia.setValidarRevogacao(true);

		StatusCadeiaVerificacao statusCadeiaVerificacao = verificadorCadeia.verificarCadeia(GerenciadorLPA.getInstance(politicaAssinatura.getPadrao()).getLPA(politicaAssinatura.getPadrao()).getSignatario());

		StatusCertificadoVerificacao statusCertificadoVerificado = statusCadeiaVerificacao.getStatusCertificadoVerificado();

		// Both the chain and the LPA signer certificate itself must be VALIDO.
		if (statusCadeiaVerificacao.getStatusVerificacao() != StatusVerificacaoEnum.VALIDO || statusCertificadoVerificado.getStatusVerificacao() != StatusVerificacaoEnum.VALIDO) {
			throw new ExcecaoLPA("excecao.signer.assinatura.lpa.certificado.signatario.invalido");
		}

		verificarUsoCertificado(statusCertificadoVerificado);
	}

	/**
	 * Order matters. The LPA must be loaded and its integrity confirmed before the policy lookup
	 * reads it. Verifying the LPA signer comes last because it uses the resolved policy's
	 * standard.
	 */
	protected void validarContextoAvancado(Padrao padrao, ContextoAssinaturaAbstract contextoAssinatura) throws ExcecaoSigner {
		carregarLPA(padrao);
		tratarPolitica(contextoAssinatura, padrao);
		verificarLPA(contextoAssinatura.getPoliticaAssinatura(), contextoAssinatura.getPerfilPolitica());
	}

	/**
	 * valida se os perfis e certificados são coerentes, caso contrário lança uma ExcecaoSigner
	 * 
	 * @param certificadoSignatario certificado do signatário
	 * @param perfil perfil da assinatura
	 * @throws ExcecaoSigner exceção lançada caso o perfil não seja compatível com o certificado
	 */
	protected void validarPerfilECertificado(X509Certificado certificadoSignatario, Perfil perfil) throws ExcecaoSigner {

		if (perfil == null) {
			throw new ExcecaoSigner("excecao.signer.perfil.ausente");
		}

		if (certificadoSignatario == null) {
			throw new ExcecaoSigner("excecao.signer.certificado.ausente");
		}

		// The key-usage check runs only when an underlying X509Certificate is present. Then both
		// digitalSignature and nonRepudiation are required.
		if (certificadoSignatario.getX509Certificate() != null && (!certificadoSignatario.existeUsoChave(KeyUsage.DIGITAL_SIGNATURE) || !certificadoSignatario.existeUsoChave(KeyUsage.NON_REPUDIATION))) {
			throw new ExcecaoSigner("excecao.signer.proposito.invalido");
		}
	}

	/**
	 * Applies the same digitalSignature plus nonRepudiation rule to the LPA signer. A null
	 * certificate skips the check.
	 */
	private static void verificarUsoCertificado(StatusCertificadoVerificacao statusCertificadoVerificado) throws ExcecaoLPA {
		X509Certificado certificadoVerificado = statusCertificadoVerificado.getCertificado();
		if (certificadoVerificado != null && (!certificadoVerificado.existeUsoChave(KeyUsage.DIGITAL_SIGNATURE) || !certificadoVerificado.existeUsoChave(KeyUsage.NON_REPUDIATION))) {
			throw new ExcecaoLPA("excecao.signer.assinatura.lpa.certificado.signatario.invalido");
		}
	}
}
