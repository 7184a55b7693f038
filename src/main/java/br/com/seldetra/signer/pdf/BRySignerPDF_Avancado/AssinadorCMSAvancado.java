package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.signer.base.assinatura.framework.AssinadorFrameworkAbstract;
import br.com.seldetra.signer.base.enums.IdentificadorPolitica;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.enums.TipoOperacao;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.cades.politica.etsi.PoliticaAssinaturaCAdESBB;
import br.com.seldetra.signer.cades.politica.etsi.PoliticaAssinaturaCAdESBLT;
import br.com.seldetra.signer.cades.politica.etsi.PoliticaAssinaturaCAdESBLTA;
import br.com.seldetra.signer.cades.politica.etsi.PoliticaAssinaturaCAdESBT;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.signer.cms.politica.PoliticaAssinaturaCMSBasica;
import br.com.seldetra.signer.cms.politica.PoliticaAssinaturaCMSCadeia;
import br.com.seldetra.signer.cms.politica.PoliticaAssinaturaCMSCadeiaLCR;
import br.com.seldetra.signer.cms.politica.PoliticaAssinaturaCMSCarimbo;
import br.com.seldetra.signer.cms.politica.PoliticaAssinaturaCMSCompleta;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Implementacao do Assinador CMS para emitir Assinaturas, Coassinaturas e
 * Contra Assinaturas.
 * <p>
 * Esta implementacao de {@link AssinadorFrameworkAbstract AssinadorFrameworkAbstract} engloba todos os 
 * {@link Perfil Perfis}, que sao determinados pela 
 * {@link br.com.seldetra.signer.base.politica.PoliticaAssinatura PoliticaAssinatura} do contexto de assinatura.
 */
public final class AssinadorCMSAvancado extends AssinadorFrameworkAbstract {

	/** Mapeamento de OIDs para classes que implementam cada atributo. */
	private final Map<String, Class<? extends AtributoCMSAbstract>> atributosPorOid = new HashMap<String, Class<? extends AtributoCMSAbstract>>();

	/** Lista de OIDs dos atributos assinados comuns a todos os hashes do contexto. */
	private final List<String> atributosPrimarios = new ArrayList<String>();
	/** Lista de OIDs dos atributos assinados gerados para cada hash. */
	private final List<String> atributosSecundarios = new ArrayList<String>();
	/** Lista de OIDs dos atributos nao-assinados comuns a todas as assinaturas. */
	private final List<String> atributosNaoAssinadosPrimarios = new ArrayList<String>();
	/** Lista de OIDs dos atributos nao-assinados gerados para cada assinatura. */
	private final List<String> atributosNaoAssinadosSecundarios = new ArrayList<String>();

	/** Quantidade de assinaturas de cada conteudo numa contra-assinatura. */
	@SuppressWarnings("unused")
	private int[] quantidadesPorConteudo;


	/**
	 * Cria uma instancia do AssinadorCMSAvancado.
	 */
	public AssinadorCMSAvancado() {
		// registrarAtributos fills the inherited politicas map, so it runs after the superclass
		// constructor.
		super();
		registrarAtributos();
	}

	/**
	 * Construtor com estrategias de cache determinadas pelo usuario.
	 * 
	 * @param estrategiaCertificados uma estrategia de retorno de certificados.
	 * @param estrategiaLcrs uma estrategia de retorno de LCRs.
	 */
	private AssinadorCMSAvancado(
			EstrategiaDeCacheAbstract<String, X509Certificado> estrategiaCertificados,
			EstrategiaDeCacheAbstract<String, X509LCR> estrategiaLcrs) {

		super(estrategiaCertificados, estrategiaLcrs);
		registrarAtributos();
	}

	/**
	 * Cria uma nova instancia do assinador CMS a partir do {@link ContextoAssinador
	 * ContextoAssinador} fornecido.
	 * 
	 * @param assinador o {@link ContextoAssinador ContextoAssinador} que sera
	 *        utilizado para complementar cada {@link ContextoAssinaturaCMS
	 *        ContextoAssinaturaCMS}.
	 */
	public AssinadorCMSAvancado(ContextoAssinador assinador) {
		super(assinador);
		registrarAtributos();
	}

	/**
	 * Processo interno de registro dos atributos com suporte e de populacao das
	 * politicas.
	 */
	private void registrarAtributos() {
		// The BouncyCastle provider is registered under the name "BC" only when none is present,
		// so creating several signers adds it once.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}

		// Keys are OID strings. HashMap and List.contains compare them with equals.
		atributosPorOid.put(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern(), AtributoContentType.class);
		atributosPorOid.put(PKCSObjectIdentifiers.id_aa_ets_commitmentType.getId().intern(), AtributoCommitmentType.class);
		atributosPorOid.put(PKCSObjectIdentifiers.id_aa_ets_signerAttr.getId().intern(), AtributoSignerAttr.class);
		atributosPorOid.put(AttributeOids.SIGNER_ATTR_V2.getId().intern(), AtributoSignerAttrV2.class);
		atributosPorOid.put(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId.getId().intern(), AtributoSigPolicyId.class);
		atributosPorOid.put(PKCSObjectIdentifiers.id_aa_signingCertificate.getId().intern(), AtributoSigningCertificate.class);
		atributosPorOid.put(PKCSObjectIdentifiers.id_aa_signingCertificateV2.getId().intern(), AtributoSigningCertificateV2.class);
		atributosPorOid.put(AttributeOids.SIGNING_CERTIFICATE_ETSI.getId().intern(), AtributoSigningCertificateEtsi.class);
		atributosPorOid.put(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern(), AtributoMessageDigest.class);
		atributosPorOid.put(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId().intern(), AtributoSigningTime.class);
		atributosPorOid.put(AttributeOids.COMMENT.getId().intern(), AtributoComentario.class);
		atributosPorOid.put(AttributeOids.FILE_NAME.getId().intern(), AtributoNomeArquivo.class);
		atributosPorOid.put(PKCSObjectIdentifiers.id_aa_contentHint.getId().intern(), AtributoContentHint.class);
		atributosPorOid.put(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern(), AtributoSignatureTimeStamp.class);
		atributosPorOid.put(PKCSObjectIdentifiers.id_aa_ets_certificateRefs.getId().intern(), AtributoCertificateRefs.class);
		atributosPorOid.put(PKCSObjectIdentifiers.id_aa_ets_revocationRefs.getId().intern(), AtributoRevocationRefs.class);
		atributosPorOid.put(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.getId().intern(), AtributoEscTimeStamp.class);
		atributosPorOid.put(PKCSObjectIdentifiers.id_aa_ets_certValues.getId().intern(), AtributoCertValues.class);
		atributosPorOid.put(PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId().intern(), AtributoRevocationValues.class);
		atributosPorOid.put(AttributeOids.ARCHIVE_TIMESTAMP_V2.getId().intern(), AtributoArchiveTimeStampV2.class);
		atributosPorOid.put(AttributeOids.ARCHIVE_TIMESTAMP_V3.getId().intern(), ArchiveTimeStampBuilder.class);
		atributosPorOid.put(AttributeOids.LPA_ARTIFACT.getId().intern(), AtributoLpaArtifact.class);
		atributosPorOid.put(AttributeOids.LPA_SIGNATURE.getId().intern(), AtributoLpaSignature.class);
		atributosPorOid.put(AttributeOids.POLICY_ARTIFACT.getId().intern(), AtributoPolicyArtifact.class);


		// Primary signed attributes are the same for every hash and are built once per context by
		// montarAtributosIniciais. An OID placed in both a primary and a secondary list of the
		// same kind would appear twice in a block.
		atributosPrimarios.add(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
		atributosPrimarios.add(PKCSObjectIdentifiers.id_aa_ets_commitmentType.getId().intern());
		atributosPrimarios.add(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId.getId().intern());
		atributosPrimarios.add(PKCSObjectIdentifiers.id_aa_signingCertificate.getId().intern());
		atributosPrimarios.add(PKCSObjectIdentifiers.id_aa_signingCertificateV2.getId().intern());
		atributosPrimarios.add(AttributeOids.SIGNING_CERTIFICATE_ETSI.getId().intern());

		// Secondary signed attributes are built for each hash index by montarAtributos.
		atributosSecundarios.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());
		atributosSecundarios.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId().intern());
		atributosSecundarios.add(AttributeOids.COMMENT.getId().intern());
		atributosSecundarios.add(AttributeOids.FILE_NAME.getId().intern());
		atributosSecundarios.add(PKCSObjectIdentifiers.id_aa_contentHint.getId().intern());
		atributosSecundarios.add(PKCSObjectIdentifiers.id_aa_ets_signerAttr.getId().intern());
		atributosSecundarios.add(AttributeOids.SIGNER_ATTR_V2.getId().intern());

		// Primary unsigned attributes are built once and stored on assinaturaBase, which every
		// signature is created from.
		atributosNaoAssinadosPrimarios.add(PKCSObjectIdentifiers.id_aa_ets_certValues.getId().intern());
		atributosNaoAssinadosPrimarios.add(PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId().intern());
		atributosNaoAssinadosPrimarios.add(AttributeOids.LPA_ARTIFACT.getId().intern());
		atributosNaoAssinadosPrimarios.add(AttributeOids.LPA_SIGNATURE.getId().intern());
		atributosNaoAssinadosPrimarios.add(AttributeOids.POLICY_ARTIFACT.getId().intern());
		atributosNaoAssinadosPrimarios.add(PKCSObjectIdentifiers.id_aa_ets_certificateRefs.getId().intern());
		atributosNaoAssinadosPrimarios.add(PKCSObjectIdentifiers.id_aa_ets_revocationRefs.getId().intern());

		// Secondary unsigned attributes are built per signature and added to it through
		// adicionarAtributo.
		atributosNaoAssinadosSecundarios.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
		atributosNaoAssinadosSecundarios.add(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.getId().intern());
		atributosNaoAssinadosSecundarios.add(AttributeOids.ARCHIVE_TIMESTAMP_V2.getId().intern());
		atributosNaoAssinadosSecundarios.add(AttributeOids.ARCHIVE_TIMESTAMP_V3.getId().intern());


		// If a policy constructor throws, the later entries are not put into the map, while the
		// earlier ones stay.
		try {
            politicas.put(Perfil.BASICA,        new PoliticaAssinaturaCMSBasica(null));
            politicas.put(Perfil.CADEIA,        new PoliticaAssinaturaCMSCadeia(null));
            politicas.put(Perfil.CADEIA_LCR,    new PoliticaAssinaturaCMSCadeiaLCR());
            politicas.put(Perfil.CARIMBO,       new PoliticaAssinaturaCMSCarimbo());
            politicas.put(Perfil.COMPLETA,      new PoliticaAssinaturaCMSCompleta());
            politicas.put(Perfil.ETSI_B,        new PoliticaAssinaturaCAdESBB(null));
            politicas.put(Perfil.ETSI_T,        new PoliticaAssinaturaCAdESBT(null));
            politicas.put(Perfil.ETSI_LT,       new PoliticaAssinaturaCAdESBLT());
            politicas.put(Perfil.ETSI_LTA,      new PoliticaAssinaturaCAdESBLTA());
		}
		catch (Exception excecao) {
			// falhas na criacao das politicas sao ignoradas
		}

	}


	/**
	 * Valida o contexto e monta, para cada hash, o bloco de atributos assinados
	 * que deve ser assinado.
	 * <p>
	 * Se o tipo de operacao for {@linkplain TipoOperacao#Coassinatura Coassinatura} ou
	 * {@linkplain TipoOperacao#Contra_Assinatura Contra-Assinatura}, as assinaturas ja
	 * existentes em cada conteudo do contexto sao lidas antes da montagem dos atributos.
	 * 
	 * @param contexto o contexto construido pelo usuario.
	 * @return uma lista de blocos de atributos assinados codificados em DER.
	 * 
	 * @throws ExcecaoCMS se ocorrer um erro de validacao do contexto
	 *         ou na montagem dos atributos.
	 */
	public final List<byte[]> inicializarAssinatura(ContextoAssinaturaAbstract contexto) throws ExcecaoCMS {
		ContextoAssinaturaCMS contextoCMS = validarContextoCMS(contexto);

		switch (contexto.getTipoOperacao()) {
		case Coassinatura:
			return gerarAtributosCoassinatura(contextoCMS);
		case Contra_Assinatura:
			return gerarAtributosContraAssinatura(contextoCMS);
		default:
			return gerarAtributosAssinados(contextoCMS);
		}
	}

	/**
	 * Valida o contexto passado e converte-o ao ContextoAssinaturaCMS. Garante que as classes de
	 * atributos estejam instaladas corretamente se a politica as requisitar.
	 * 
	 * @param contexto o contexto a ser generalizado.
	 * @return uma instancia do <tt>ContextoAssinaturaCMS</tt>.
	 * 
	 * @throws ExcecaoCMS se as validacoes falharem.
	 */
	private ContextoAssinaturaCMS validarContextoCMS(ContextoAssinaturaAbstract contexto) throws ExcecaoCMS {
		if (contexto == null || (!(contexto instanceof ContextoAssinaturaCMS))) {
			throw new ExcecaoCMS("excecao.signer.cms.contexto.invalido");
		}

		verificarInstalacao(contexto);

		ContextoAssinaturaCMS contextoCMS;

		contextoCMS = (ContextoAssinaturaCMS) contexto;
		try {
			validarCertificado(contextoCMS.getCertificado());
			validarPolitica(contextoCMS);
		} catch (ExcecaoSigner excecao) {
			// The key and message of the original exception are kept, so callers see the same
			// error key as an ExcecaoCMS.
			throw new ExcecaoCMS(excecao.getChave(), excecao.getMessage(), excecao);
		}

		// A CAdES ADRA signature needs contents or originals, because the contents are later
		// copied as originals.
		if (contextoCMS.getPoliticaAssinatura().getPadrao() == Padrao.CADES && contextoCMS.getPoliticaAssinatura().getPerfil() == Perfil.ADRA
				&& contextoCMS.getQuantidadeDocumentosOriginais() == 0 && contextoCMS.getQuantidadeConteudos() == 0) {
			throw new ExcecaoCMS("excecao.signer.cades.inicializar.documento.ausente.adra");
		}

		// At least contents or precomputed hashes are needed. Otherwise there is nothing to sign.
		if (contextoCMS.getQuantidadeConteudos() == 0 && contextoCMS.getQuantidadeDeHashes() == 0) {
			throw new ExcecaoCMS("excecao.signer.cms.conteudos.ausentes");
		}

		// An attached signature must embed content, so contents or originals are required.
		// Supplied hashes must match the content count one to one: 3 contents with 2 hashes is
		// rejected, while 0 hashes is accepted because they are computed later.
		if (contextoCMS.isAttached()) {
			if (contextoCMS.getQuantidadeConteudos() == 0 && contextoCMS.getQuantidadeDocumentosOriginais() == 0) {
				throw new ExcecaoCMS("excecao.signer.cms.inicializar.documentos.originais");
			}

			if (contextoCMS.getQuantidadeDeHashes() != 0 && contextoCMS.getQuantidadeDeHashes() != contextoCMS.getQuantidadeConteudos()) {
				throw new ExcecaoCMS("excecao.signer.cms.inicializar.documentos.originais");
			}
		}

		// Informations may be absent or must match the number of contents or of hashes. With 2
		// contents and 0 hashes, 2 informations pass and 3 fail.
		if (contextoCMS.getQuantidadeDeInformacoes() != 0 && contextoCMS.getQuantidadeDeInformacoes() != contextoCMS.getQuantidadeConteudos() 
				&& contextoCMS.getQuantidadeDeInformacoes() != contextoCMS.getQuantidadeDeHashes()) {
			throw new ExcecaoCMS("excecao.signer.cms.inicializar.comentarios");
		}

		// File names follow the same count rule as informations.
		if (contextoCMS.getQuantidadeDeNomesDosArquivos() != 0 && contextoCMS.getQuantidadeDeNomesDosArquivos() != 
				contextoCMS.getQuantidadeConteudos() && contextoCMS.getQuantidadeDeNomesDosArquivos() != contextoCMS.getQuantidadeDeHashes()) {
			throw new ExcecaoCMS("excecao.signer.cms.inicializar.nomes.arquivos");
		}

		return contextoCMS;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final void validarPolitica(ContextoAssinaturaAbstract contexto) throws ExcecaoSigner {
		PoliticaAssinatura politica = contexto.getPoliticaAssinatura();
		try {
			super.validarPolitica(contexto);
		} catch (ExcecaoSigner excecao) {
			// When base validation fails and hashes were supplied, the algorithm is inferred from
			// the length of hash 0 alone. If the policy accepts it, it is set on the context and
			// the original exception is dropped. With no hashes the original exception is
			// rethrown.
			if (((ContextoAssinaturaCMS) contexto).getQuantidadeDeHashes() > 0) {
				AlgoritmoHash algoritmo = algoritmoHashPorTamanho(((ContextoAssinaturaCMS) contexto).getHash(0));
				validarAlgoritmoPolitica(algoritmo, politica);

				contexto.setAlgoritmoHash(algoritmo);
			} else {
				throw excecao;
			}
		}
	}

	/**
	 * Infere o algoritmo baseado no comprimento do hash initHash.
	 * 
	 * @param initHash Hash do qual sera identificado o algoritmo.
	 * @return {@link AlgoritmoHash AlgoritmoHash} identificado, ou
	 * nulo caso o tamanho do hash nao for valido ou o hash inicial
	 * for nulo.
	 */
	private static final AlgoritmoHash algoritmoHashPorTamanho(byte[] initHash) {
		if (initHash == null)
			return null;

		// Lengths are in bytes: 16 gives MD5, 20 gives SHA-1, 32 gives SHA-256, 48 gives SHA-384
		// and 64 gives SHA-512. Any 32-byte digest is taken as SHA-256, and a 28-byte digest
		// returns null.
		switch (initHash.length) {
		case 16: return AlgoritmoHash.MD5;
		case 20: return AlgoritmoHash.SHA1;
		case 32: return AlgoritmoHash.SHA256;
		case 48: return AlgoritmoHash.SHA384;
		case 64: return AlgoritmoHash.SHA512;
		default: return null;
		}
	}

	/**
	 * Monta, para cada hash do contexto, o bloco de atributos assinados
	 * obrigatorios e opcionais da politica. Se o contexto nao possuir hashes,
	 * eles sao calculados a partir dos conteudos.
	 * 
	 * @param contexto o contexto resgatado da interface de inicializacao.
	 * @return a lista de blocos de atributos assinados que foram montados para serem assinados.
	 * 
	 * @throws ExcecaoCMS se alguma validacao ou a montagem dos atributos falhar.
	 */
	private List<byte[]> gerarAtributosAssinados(ContextoAssinaturaCMS contexto) throws ExcecaoCMS {

		try {
			// For an ADRA signature without originals, the contents are copied as originals before
			// hashing.
			if (contexto.getPoliticaAssinatura().getPadrao() == Padrao.CADES 
					&& contexto.getPerfilPolitica() == Perfil.ADRA && contexto.getQuantidadeDocumentosOriginais() == 0 
					&& contexto.getTipoOperacao() == TipoOperacao.Assinatura) {
				for (int i = 0; i < contexto.getQuantidadeConteudos(); i++) {
					contexto.addDocumentoOriginal(contexto.getConteudo(i));
				}
			}

			int quantidadeDeHashes = contexto.getQuantidadeDeHashes();
			// With no supplied hashes, each content is hashed with the context algorithm, in
			// content order, so hash i belongs to content i.
			if (quantidadeDeHashes == 0) {
				for (int i = 0; i < contexto.getQuantidadeConteudos(); i++) {
					InputStream streamAtual = null;
					try {
						streamAtual = contexto.getConteudo(i).getInputStream();
						contexto.addHash(X509Util.calcularHash(contexto.getAlgoritmoHash(), streamAtual));

						streamAtual.close();
					}
					catch (Exception excecao) {
						IOUtils.closeQuietly(streamAtual);
						throw new ExcecaoCMS("excecao.signer.cms.inicializar.assinatura.calculo.hash", excecao);
					}
				}
				quantidadeDeHashes = contexto.getQuantidadeDeHashes();
			}
			else {
				// Every supplied hash must match the context algorithm by length. With SHA256 in
				// the context, a 20-byte hash is rejected as incompatible.
				for (int i = 0; i < quantidadeDeHashes; i++) {
					AlgoritmoHash algoritmoDoHash = algoritmoHashPorTamanho(contexto.getHash(i));
					if (!contexto.getAlgoritmoHash().equals(algoritmoDoHash))
						throw new ExcecaoCMS("excecao.signer.cms.algoritmo.hash.incompativel");
				}
			}

			List<byte[]> blocos = new ArrayList<byte[]>();
			DERSet atributos;
			ASN1EncodableVector atributosIniciais;
			ASN1EncodableVector atributosFinais;

			// Primary attributes are built once and appended to each block's secondary ones.
			// DERSet sorts its elements when encoding, so the append order does not change the
			// bytes.
			atributosIniciais = montarAtributosIniciais(contexto, true);
			for (int i = 0; i < quantidadeDeHashes; i++) {
				atributosFinais = montarAtributos(contexto, null, null, i, true);
				for (int indice = 0; indice < atributosIniciais.size(); indice++) {
					atributosFinais.add(atributosIniciais.get(indice));
				}

				atributos = new DERSet(atributosFinais);

				byte[] bloco = atributos.getEncoded(ASN1Encoding.DER);

				// Block i is stored at index i. Finalization pairs getAtributoAssinado(i) with
				// getBlocoDeAssinatura(i), so signature i must be computed over block i.
				contexto.addAtributoAssinado(bloco);
				blocos.add(bloco);
			}

			return blocos;
		}
		catch (ExcecaoCMS excecao) {
			// Temporary files of the context are deleted before any failure is rethrown.
			contexto.apagarArquivos();
			throw excecao;
		}
		catch (IOException excecao) {
			contexto.apagarArquivos();
			throw new ExcecaoCMS(excecao);
		}
	}

	/**
	 * Le o CMS de cada conteudo do contexto, obtem o hash do documento assinado
	 * e entao monta os atributos assinados para a coassinatura.
	 * 
	 * @param contexto o contexto resgatado da interface de inicializacao.
	 * @return a lista de blocos de atributos assinados.
	 * @throws ExcecaoCMS se alguma validacao ou a montagem dos atributos falhar.
	 */
	private List<byte[]> gerarAtributosCoassinatura(ContextoAssinaturaCMS contexto) throws ExcecaoCMS {
		try {
			for (int i = 0; i < contexto.getQuantidadeConteudos(); i++) {
				DadosCMS dados;
				InputStream streamAtual = contexto.getConteudo(i).getInputStream();
				// The existing CMS is fully parsed, so its stream is closed right after.
				dados = new DadosCMS(streamAtual, false);
				IOUtils.closeQuietly(streamAtual);

				// A CMS that contains any signature under the ADRA CAdES policy is refused for
				// co-signing.
				if (possuiIdentificadorAdra(dados)) {
					dados.release();
					throw new ExcecaoCMS("excecao.signer.cades.inicializar.coassinatura.adra");
				}
				// An attached co-signature without a supplied original takes the content embedded
				// in the existing CMS as the original. A CMS that carries no content cannot be
				// co-signed attached this way.
				if (contexto.isAttached() && contexto.getDocumentoOriginal(i) == null) {
					if (dados.contentFile == null) {
						dados.release();
						throw new ExcecaoCMS("excecao.signer.cms.attached.sem.documento");
					}

					streamAtual = dados.contentFile.getInputStream();
					contexto.addDocumentoOriginal(streamAtual);
					IOUtils.closeQuietly(streamAtual);
				}

				// A hash already present at index i is kept as is, and the existing CMS is not
				// hashed again.
				if (contexto.getHash(i) != null) {
					dados.release();
					continue;
				}
				else {
					try {
						// The digest is taken in this order of preference: the supplied original
						// document, then the digest of an existing signature when the CMS carries
						// no content, and finally the content embedded in the CMS.
						if (contexto.getDocumentoOriginal(i) != null) {
							streamAtual = contexto.getDocumentoOriginal(i).getInputStream();
							contexto.addHash(X509Util.calcularHash(contexto.getAlgoritmoHash(), streamAtual));

							streamAtual.close();
						}
						else if (dados.contentFile == null) {
							// The first existing signature whose algorithm equals the context's
							// and whose hash is non-null supplies the digest, so the co-signature
							// covers the same message digest. If none matches, the hash stays null
							// and the check below throws.
							for (AssinaturaCMS assinatura: dados.signerInfos) {
								if (contexto.getAlgoritmoHash().equals(assinatura.obterAlgoritmoHash())) {
									byte[] hash = assinatura.getHash();
									if (hash != null) {
										contexto.addHash(hash);
										break;
									}
								}
							}
						}
						else {
							streamAtual = dados.contentFile.getInputStream();
							contexto.addHash(X509Util.calcularHash(contexto.getAlgoritmoHash(), streamAtual));

							streamAtual.close();
						}
					}
					catch (Exception excecao) {
						IOUtils.closeQuietly(streamAtual);
						dados.release();
						throw new ExcecaoCMS("excecao.signer.cms.inicializar.coassinatura.hash", excecao);
					}
					if (contexto.getHash(i) == null) {
						dados.release();
						throw new ExcecaoCMS("excecao.signer.cms.inicializar.coassinatura.hash.incompativel");
					}
				}

				dados.release();
			}

			// Once every hash is present, the regular signing path builds the blocks and checks
			// the hash lengths again.
			return gerarAtributosAssinados(contexto);
		}
		catch (ExcecaoCMS excecao) {
			contexto.apagarArquivos();
			throw excecao;
		}
	}

	/**
	 * Checa se existe alguma assinatura ADRA na estrutura {@linkplain DadosCMS dados}.
	 * 
	 * @param dados os dados a serem iterados.
	 * @return <tt>true</tt> se houver uma assinatura ADRA, e <tt>false</tt> caso contrario.
	 */
	private static boolean possuiIdentificadorAdra(DadosCMS dados) {
		for (AssinaturaCMS assinatura: dados.signerInfos) {
			try {
				// Signatures without a policy, or whose policy lookup throws, are skipped, so only
				// a recognized ADRA identifier counts.
				IdentificadorPolitica identificadorPolitica = IdentificadorPolitica.getIdentificador(assinatura.getPolicyIdentifier().policyId);
				if (IdentificadorPolitica.ADRA_CAdES.equals(identificadorPolitica)) {
					return true;
				}
			}
			catch (Exception excecao) {
				continue;
			}
		}

		return false;
	}

	/**
	 * Le as assinaturas do CMS de cada conteudo do contexto e monta, para cada
	 * uma delas, os atributos assinados da contra-assinatura sobre o hash do
	 * seu valor de assinatura.
	 * 
	 * @param contexto o contexto resgatado da interface de inicializacao.
	 * @return a lista de blocos de atributos assinados.
	 * @throws ExcecaoCMS se alguma validacao ou a montagem dos atributos falhar.
	 */
	private List<byte[]> gerarAtributosContraAssinatura(ContextoAssinaturaCMS contexto) throws ExcecaoCMS {
		try {
			List<byte[]> blocos = new ArrayList<byte[]>();

			DERSet atributos;
			ASN1EncodableVector atributosIniciais;
			ASN1EncodableVector atributosFinais;

			atributosIniciais = montarAtributosIniciais(contexto, true);
			// One slot per content.
			quantidadesPorConteudo = new int[contexto.getQuantidadeConteudos()];
			// Keeps each content's values before the context lists are replaced below.
			List originaisConteudos = new ArrayList();
			List<String> informacoesConteudos = new ArrayList<String>();
			List<String> nomesConteudos = new ArrayList<String>();
			for (int i = 0; i < contexto.getQuantidadeConteudos(); i++) {
				originaisConteudos.add(contexto.getDocumentoOriginal(i));
				informacoesConteudos.add(contexto.getInformacao(i));
				nomesConteudos.add(contexto.getNomeDoArquivo(i));
			}
			for (int i = 0; i < contexto.getQuantidadeConteudos(); i++) {
				DadosCMS dados;
				InputStream streamAtual = contexto.getConteudo(i).getInputStream();
				dados = new DadosCMS(streamAtual, false);
				IOUtils.closeQuietly(streamAtual);

				// Foreign policies are checked before the ADRA check.
				try {
					validarPoliticaContraAssinatura(dados, contexto);
				} catch (ExcecaoCMS excecao) {
					dados.release();
					throw excecao;
				}

				if (possuiIdentificadorAdra(dados)) {
					dados.release();
					throw new ExcecaoCMS("excecao.signer.cades.inicializar.contraassinatura.adra");
				}

				// Records how many signatures content i has; nothing in these methods reads it
				// back.
				quantidadesPorConteudo[i] = dados.signerInfos.size();

				List documentosOriginais = new ArrayList();
				List<String> informacoes = new ArrayList<String>();
				List<String> nomesDosArquivos = new ArrayList<String>();
				List<byte[]> hashes = new ArrayList<byte[]>();
				// One entry goes into each list per existing signature, so the information and
				// file name of content i are repeated once per signature to keep every index
				// aligned with hashes.
				for (AssinaturaCMS assinatura: dados.signerInfos) {
					if (contexto.isAttached()) {
						if (originaisConteudos.get(i) != null) {
							documentosOriginais.add(originaisConteudos.get(i));
						}
						else if (dados.contentFile == null) {
							dados.release();
							throw new ExcecaoCMS("excecao.signer.cades.attached.sem.documento");
						}
						else {
							documentosOriginais.add(dados.contentFile);
						}
					}

					informacoes.add(informacoesConteudos.get(i));
					nomesDosArquivos.add(nomesConteudos.get(i));

					try {
						// The counter-signature digest is taken over the existing signature value
						// (the encryptedDigest octets), not over the signed content, so it has to
						// be recomputed for every existing signature.
						hashes.add(
								X509Util.calcularHash(
										contexto.getAlgoritmoHash(),
										assinatura.signerInformation.toASN1Structure().getEncryptedDigest().getOctets()
										)
								);
					}
					catch (Exception excecao) {
						dados.release();
						throw new ExcecaoCMS("excecao.signer.cms.inicializar.assinatura.calculo.hash", excecao);
					}
				}

				// These lists are replaced for each content. While the blocks below are built, the
				// hash, information, file name and original at index j all refer to signature j of
				// content i only.
				contexto.setHashes(hashes);
				contexto.setInformacoes(informacoes);
				contexto.setNomesDosArquivos(nomesDosArquivos);
				contexto.setDocumentosOriginais(documentosOriginais);

				int quantidadeDeHashes = contexto.getQuantidadeDeHashes();
				for (int j = 0; j < quantidadeDeHashes; j++) {
					atributosFinais = montarAtributos(contexto, null, null, j, true);
					for (int indice = 0; indice < atributosIniciais.size(); indice++) {
						atributosFinais.add(atributosIniciais.get(indice));
					}

					atributos = new DERSet(atributosFinais);

					byte[] bloco = atributos.getEncoded(ASN1Encoding.DER);

					contexto.addAtributoAssinado(bloco);
					blocos.add(bloco);
				}

				// The embedded content, when taken above as the original document, stays open.
				if (!documentosOriginais.contains(dados.contentFile)) {
					dados.release();
				}
			}

			return blocos;
		}
		catch (ExcecaoCMS excecao) {
			contexto.apagarArquivos();
			throw excecao;
		}
		catch (IOException excecao) {
			contexto.apagarArquivos();
			throw new ExcecaoCMS(excecao);
		}
	}

	/**
	 * Verifica se as assinaturas existentes que possuem politica diferente da politica
	 * do contexto pertencem ao mesmo perfil do contexto.
	 * 
	 * @param dados os dados a serem iterados.
	 * @param contexto o contexto construido pelo usuario.
	 * 
	 * @throws ExcecaoCMS se o perfil da politica de alguma assinatura for diferente do perfil do contexto.
	 */
	private static void validarPoliticaContraAssinatura(DadosCMS dados, ContextoAssinaturaCMS contexto) throws ExcecaoCMS {
		PolicyIdentifier politica;
		Perfil perfilAssinatura;
		for (AssinaturaCMS assinatura: dados.signerInfos) {
			// Signatures without a policy, or with the same policy OID as the context, pass. Any
			// other policy must map to the same profile as the context.
			if ((politica = assinatura.getPolicyIdentifier()) != null) {
				if (politica.policyId.equals(contexto.getPoliticaAssinatura().getOid())) {
					continue;
				}

				perfilAssinatura = IdentificadorPolitica.getIdentificador(politica.policyId).getPerfil();
				if (!perfilAssinatura.equals(contexto.getPerfilPolitica())) {
					throw new ExcecaoCMS("excecao.signer.cades.inicializar.contraassinatura.politica.pbad.diferente", perfilAssinatura);
				}
			}
		}
	}

	/**
	 * Itera os atributos obrigatorios (e, se assinados, os opcionais) da politica
	 * e instancia cada atributo secundario utilizando a reflexao. O tipo de cada
	 * atributo e definido pelo seu OID.
	 * <p>
	 * Atributos assinados sao devolvidos no vetor; atributos nao assinados sao
	 * adicionados diretamente na assinatura.
	 * 
	 * @param contexto o contexto resgatado da interface de inicializacao.
	 * @param dados os dados CMS, ou nulo.
	 * @param assinatura a assinatura que recebe os atributos nao assinados, ou nulo.
	 * @param valorIndice indice do hash ou da assinatura.
	 * @param assinado se <tt>true</tt> gera atributos assinados, se <tt>false</tt> gera atributos nao assinados.
	 * 
	 * @return os atributos assinados montados.
	 * 
	 * @throws ExcecaoCMS se alguma informacao de um dos atributos estiver errada, se estiver faltando,
	 *         ou se uma outra excecao for lancada.
	 */
	private ASN1EncodableVector montarAtributos(ContextoAssinaturaCMS contexto, DadosCMS dados, AssinaturaCMS assinatura, 
			int valorIndice, boolean assinado) throws ExcecaoCMS {

		ASN1EncodableVector vetorAtributos = new ASN1EncodableVector();

		Attribute atributo;

		// Optional policy attributes are only built in signed mode. The unsigned pass walks the
		// mandatory list only.
		if (assinado) {
			for (String oid: contexto.getPoliticaAssinatura().getAtributosOpcionais()) {
				if ((atributo = criarAtributo(contexto, dados, assinatura, valorIndice, assinado, false, oid)) != null) {
					if (assinado)
						vetorAtributos.add(atributo);
					else
						assinatura.adicionarAtributo(atributo);
				}
			}
		}

		atributo = null;
		// For ADRA the signature time-stamp is requested on every pass. In signed mode its OID is
		// in neither signed list, so criarAtributo returns null and nothing is added. In unsigned
		// mode it is a secondary unsigned attribute and goes straight onto the signature.
		if (contexto.getPerfilPolitica() == Perfil.ADRA) {
			atributo = criarAtributo(contexto, dados, assinatura, valorIndice, assinado, false, PKCSObjectIdentifiers.
					id_aa_signatureTimeStampToken.getId().intern());
			if (atributo != null) {
				assinatura.adicionarAtributo(atributo);
			}
		}

		for (String oid: contexto.getPoliticaAssinatura().getAtributosObrigatorios()) {
			if ((atributo = criarAtributo(contexto, dados, assinatura, valorIndice, assinado, false, oid)) != null) {
				if (assinado)
					vetorAtributos.add(atributo);
				else
					assinatura.adicionarAtributo(atributo);
			}
		}

		return vetorAtributos;
	}

	/**
	 * Itera a lista dos atributos obrigatorios (e, se assinados, os opcionais) da politica
	 * e instancia cada atributo primario utilizando a {@linkplain Class#getConstructor(Class...) 
	 * reflexao}. Na contra-assinatura, o atributo de identificador de politica e ignorado.
	 * 
	 * @param contexto o contexto resgatado da interface de inicializacao.
	 * @param assinado se <tt>true</tt> gera atributos assinados,
	 *        se <tt>false</tt> gera atributos nao assinados.
	 * @return os atributos primarios da Politica de Assinatura.
	 * 
	 * @throws ExcecaoCMS se alguma informacao de um dos atributos
	 *         estiver errada ou se uma outra excecao for lancada.
	 */
	private ASN1EncodableVector montarAtributosIniciais(ContextoAssinaturaCMS contexto, boolean assinado) throws ExcecaoCMS {
		ASN1EncodableVector vetorAtributos = new ASN1EncodableVector();

		Attribute atributo;
		for (String oid: contexto.getPoliticaAssinatura().getAtributosObrigatorios()) {
			// A counter-signature block never carries the signature policy identifier, even when
			// the policy lists it as mandatory.
			if (contexto.getTipoOperacao() == TipoOperacao.Contra_Assinatura && oid.equals(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId.getId().intern())) {
				continue;
			}
			// Primary attributes are built once with index 0 and no CMS data, then shared by every
			// block.
			if ((atributo = criarAtributo(contexto, null, null, 0, assinado, true, oid)) != null) {
				vetorAtributos.add(atributo);
			}
		}

		if (assinado) {
			for (String oid: contexto.getPoliticaAssinatura().getAtributosOpcionais()) {
				if ((atributo = criarAtributo(contexto, null, null, 0, assinado, true, oid)) != null) {
					vetorAtributos.add(atributo);
				}
			}
		}

		return vetorAtributos;
	}


	/**
	 * Cria um atributo atraves da Reflexao.
	 * 
	 * @param contexto o contexto no qual baseia o atributo.
	 * @param dados os dados CMS utilizados pelo atributo, ou nulo.
	 * @param assinatura a assinatura a que o atributo se refere, ou nulo.
	 * @param valorIndice indice dos conteudos.
	 * @param assinado se <tt>true</tt> gera atributos assinados,
	 *        se <tt>false</tt> gera atributos nao assinados.
	 * @param primario se <tt>true</tt> gera atributos primarios,
	 *        se <tt>false</tt> gera atributos secundarios.
	 * @param oid o OID que define qual atributo sera instanciado.
	 * @return o atributo correspondente a um OID especificado, ou
	 *         nulo se nada coincidir.
	 * @throws ExcecaoCMS se o OID nao for identificado, se alguma informacao
	 *         estiver errada ou se uma outra excecao for lancada.
	 */
	@SuppressWarnings("unchecked")
	private Attribute criarAtributo(ContextoAssinaturaCMS contexto, DadosCMS dados, AssinaturaCMS assinatura, int valorIndice, boolean assinado, boolean primario, String oid)
			throws ExcecaoCMS {

		Attribute atributo;
		Class<AtributoCMSAbstract> tipo;

		// An OID with no registered class throws even in a pass that would skip it. Every OID a
		// policy lists must therefore appear in atributosPorOid, whatever kind it is.
		if ((tipo = (Class<AtributoCMSAbstract>) atributosPorOid.get(oid)) == null) {
			throw new ExcecaoCMS("excecao.signer.cms.criacao.oidNaoIdentificado", oid);
		}

		boolean adicionarAtributo = false;

		// The same policy list is walked in every pass, and each pass keeps only the OIDs of its
		// own kind. An OID that appears in none of the four lists is dropped without error.
		if (!assinado) {
			if (primario) {
				adicionarAtributo = atributosNaoAssinadosPrimarios.contains(oid);
			}
			else {
				adicionarAtributo = atributosNaoAssinadosSecundarios.contains(oid);
			}
		}
		else {
			if (primario) {
				adicionarAtributo = atributosPrimarios.contains(oid);
			}
			else {
				adicionarAtributo = atributosSecundarios.contains(oid);
			}
		}

		if (adicionarAtributo) {
			try {
				// Every attribute class needs a public constructor taking (ContextoAssinaturaCMS,
				// ContextoAssinador, DadosCMS, AssinaturaCMS, int). An ExcecaoCMS thrown by
				// gerar() passes through unchanged, while one thrown inside a constructor arrives
				// wrapped in InvocationTargetException and is wrapped again below.
				Constructor<AtributoCMSAbstract> construtor = tipo.getConstructor(ContextoAssinaturaCMS.class, ContextoAssinador.class,
						DadosCMS.class, AssinaturaCMS.class, int.class);
				atributo = construtor.newInstance(contexto, contextoAssinador, dados, assinatura, valorIndice).gerar();

				return atributo;
			}
			catch (ExcecaoCMS excecao) {
				throw excecao;
			}
			catch (Exception excecao) {
				throw new ExcecaoCMS(excecao);
			}
		}

		return null;
	}

	/**
	 * Valida o contexto e monta os CMS assinados a partir dos blocos de assinatura
	 * do contexto, de acordo com o tipo de operacao.
	 * 
	 * @param contexto O contexto resgatado da interface de Finalizacao.
	 * @return uma lista com o CMS assinado de cada assinatura ou conteudo.
	 * 
	 * @throws ExcecaoCMS se alguma validacao estiver incorreta ou se uma outra excecao
	 *         for ocorrida.
	 */
	public final List<InputStream> finalizarAssinatura(ContextoAssinaturaAbstract contexto) throws ExcecaoCMS {
		ContextoAssinaturaCMS contextoCMS = validarContextoFinalizacao(contexto);

		switch (contextoCMS.getTipoOperacao()) {
		case Coassinatura:
			return montarCoassinaturas(contextoCMS);
		case Contra_Assinatura:
			return montarContraAssinaturas(contextoCMS);
		default:
			return montarAssinaturas(contextoCMS);
		}
	}

	/**
	 * Monta um CMS assinado para cada bloco de assinatura do contexto, com os
	 * atributos assinados correspondentes e os atributos nao assinados da politica.
	 * Se o contexto for attached, o conteudo e incluido no CMS.
	 * 
	 * @param contexto O contexto resgatado da interface de Finalizacao.
	 * @return Uma lista com o CMS de cada assinatura.
	 * 
	 * @throws ExcecaoCMS se ocorrer um erro de validacao ou na montagem.
	 */
	private List<InputStream> montarAssinaturas(ContextoAssinaturaCMS contexto) throws ExcecaoCMS {
		try {
			// At finalization, contents are also copied as originals for ETSI_LTA, not only for
			// ADRA.
			if (contexto.getPoliticaAssinatura().getPadrao() == Padrao.CADES 
					&& (contexto.getPerfilPolitica() == Perfil.ADRA || contexto.getPerfilPolitica() == Perfil.ETSI_LTA)
					&& contexto.getQuantidadeDocumentosOriginais() == 0 && contexto.getTipoOperacao() == TipoOperacao.Assinatura) {
				for (int i = 0; i < contexto.getQuantidadeConteudos(); i++) {
					contexto.addDocumentoOriginal(contexto.getConteudo(i));
				}
			}

			List<InputStream> assinaturas = new ArrayList<InputStream>();
			ASN1EncodableVector atributos;

			// Primary unsigned attributes are built once and set on assinaturaBase.
			atributos = montarAtributosIniciais(contexto, false);
			DadosCMS dados = new DadosCMS(contexto);

			// The certificate chain is embedded only when the policy's mandatory unsigned
			// attributes list it. CRLs and the OCSP response are added together.
			if (contexto.getPoliticaAssinatura().getAtributosNaoAssinadosObrigatorios().contains(AttributeOids.CERTIFICATE_CHAIN.getId())) {
				dados.addCertificates(contextoAssinador.getCadeia());
			}

			if (contexto.getPoliticaAssinatura().getAtributosNaoAssinadosObrigatorios().contains(AttributeOids.REVOCATION_DATA.getId())) {
				dados.addCrls(contextoAssinador.getLCRs());
				dados.addOcspResponse(contextoAssinador.getRespostaOCSP());
			}

			DadosCMS dadosCopia;
			AssinaturaCMS assinaturaBase = new AssinaturaCMS(contexto);
			assinaturaBase.atributosNaoAssinados = atributos;
			AlgoritmoHash algoritmoAtributoAssinado;
			int quantidadeBlocoDeAssinaturas = contexto.getQuantidadeBlocoDeAssinaturas();
			// One CMS is produced per signature block.
			for (int i = 0; i < quantidadeBlocoDeAssinaturas; i++) {
				dadosCopia = new DadosCMS(dados);

				AssinaturaCMS assinatura = new AssinaturaCMS(assinaturaBase);
				assinatura.definirAtributoAssinado(contexto.getAtributoAssinado(i));

				// The algorithm comes from the length of the messageDigest inside block i and is
				// written to the context before preencherDados and montarAtributos use it. A
				// 48-byte digest, for example, selects SHA384, so the context algorithm can change
				// from one block to the next.
				algoritmoAtributoAssinado = algoritmoHashDoAtributo(assinatura.atributosAssinados);
				contexto.setAlgoritmoHash(algoritmoAtributoAssinado);
				dadosCopia.addDigestAlgorithm(algoritmoAtributoAssinado);

				assinatura.preencherDados(contexto);

				assinatura.valorAssinatura = new DEROctetString(contexto.getBlocoDeAssinatura(i));
				montarAtributos(contexto, dadosCopia, assinatura, i, false);
				dadosCopia.addSignerInfo(assinatura);

				// An attached CMS embeds content i, or original i when content i is null.
				if (contexto.isAttached()) {
					if (contexto.getConteudo(i) != null)
						dadosCopia.contentFile = contexto.getConteudo(i);
					else
						dadosCopia.contentFile = contexto.getDocumentoOriginal(i);
					assinaturas.add(dadosCopia.generateAttachedSignature(true));
				} else {
					assinaturas.add(dadosCopia.generateDetachedSignature());
				} 
			}

			// Temporary files are deleted on success as well as on failure.
			contexto.apagarArquivos();
			return assinaturas;
		}
		catch (ExcecaoCMS excecao) {
			contexto.apagarArquivos();
			throw excecao;
		}
	}

	/**
	 * Infere o {@link AlgoritmoHash AlgoritmoHash} a partir do tamanho do atributo messageDigest.
	 * 
	 * @param baseAttributes os atributos assinados a serem interpretados.
	 * @return o algoritmo identificado, ou nulo se o tamanho do hash nao for reconhecido.
	 */
	private static AlgoritmoHash algoritmoHashDoAtributo(ASN1Set baseAttributes) {
		AttributeTable attributeTable = new AttributeTable(baseAttributes); 
		// Block i must contain a messageDigest attribute whose first value is an octet string.
		// AttributeTable.get returns null when the attribute is absent, and that ends in a runtime
		// exception instead of an ExcecaoCMS.
		return algoritmoHashPorTamanho(((DEROctetString) attributeTable.get(PKCSObjectIdentifiers.pkcs_9_at_messageDigest).
				getAttrValues().getObjectAt(0)).getOctets());
	}

	/**
	 * Le o CMS de cada conteudo do contexto e adiciona a ele a nova assinatura
	 * correspondente ao bloco de assinatura do contexto.
	 * 
	 * @param contexto O contexto resgatado da interface de Finalizacao
	 * @return Uma lista com o CMS coassinado de cada conteudo.
	 * @throws ExcecaoCMS se ocorrer um erro de validacao ou na montagem.
	 */
	private List<InputStream> montarCoassinaturas(ContextoAssinaturaCMS contexto) throws ExcecaoCMS {
		try {
			List<InputStream> assinaturas = new ArrayList<InputStream>();
			ASN1EncodableVector atributos;

			InputStream streamAtual;
			DadosCMS dadosCopia;

			atributos = montarAtributosIniciais(contexto, false);
			DadosCMS dados = new DadosCMS(contexto);

			if (contexto.getPoliticaAssinatura().getAtributosNaoAssinadosObrigatorios().contains(AttributeOids.CERTIFICATE_CHAIN.getId())) {
				dados.addCertificates(contextoAssinador.getCadeia());
			}

			if (contexto.getPoliticaAssinatura().getAtributosNaoAssinadosObrigatorios().contains(AttributeOids.REVOCATION_DATA.getId())) {
				dados.addCrls(contextoAssinador.getLCRs());
				dados.addOcspResponse(contextoAssinador.getRespostaOCSP());
			}
			
			AssinaturaCMS assinaturaBase = new AssinaturaCMS(contexto);
			assinaturaBase.atributosNaoAssinados = atributos;
			AlgoritmoHash algoritmoAtributoAssinado;
			int quantidadeBlocoDeAssinaturas = contexto.getQuantidadeBlocoDeAssinaturas();
			for (int i = 0; i < quantidadeBlocoDeAssinaturas; i++) {
				dadosCopia = new DadosCMS(dados);

				// Content i holds an existing CMS, and the new signature is added beside the
				// signatures already in it.
				streamAtual = contexto.getConteudo(i).getInputStream();
				dadosCopia.loadSignature(streamAtual);
				IOUtils.closeQuietly(streamAtual);
				
				AssinaturaCMS assinatura = new AssinaturaCMS(assinaturaBase);
				assinatura.definirAtributoAssinado(contexto.getAtributoAssinado(i));

				algoritmoAtributoAssinado = algoritmoHashDoAtributo(assinatura.atributosAssinados);
				contexto.setAlgoritmoHash(algoritmoAtributoAssinado);
				dadosCopia.addDigestAlgorithm(algoritmoAtributoAssinado);

				assinatura.preencherDados(contexto);

				assinatura.valorAssinatura = new DEROctetString(contexto.getBlocoDeAssinatura(i));
				montarAtributos(contexto, dadosCopia, assinatura, i, false);				
				dadosCopia.addSignerInfo(assinatura);

				if (contexto.isAttached()) {
					// Content already embedded in the existing CMS is kept, and original i is used
					// only when there is none.
					if (dadosCopia.contentFile == null) {
						dadosCopia.contentFile = contexto.getDocumentoOriginal(i);
					}
					assinaturas.add(dadosCopia.generateAttachedSignature(true));
				}
				else {
					assinaturas.add(dadosCopia.generateDetachedSignature());
				}
			}

			contexto.apagarArquivos();
			return assinaturas;
		}
		catch (ExcecaoCMS excecao) {
			contexto.apagarArquivos();
			throw excecao;
		}
	}

	/**
	 * Le o CMS de cada conteudo do contexto e adiciona a cada assinatura existente
	 * a contra-assinatura correspondente ao proximo bloco de assinatura do contexto.
	 * 
	 * @param contexto O contexto resgatado da interface de Finalizacao
	 * @return Uma lista com o CMS contra-assinado de cada conteudo.
	 * @throws ExcecaoCMS se ocorrer um erro de validacao ou na montagem.
	 */
	private List<InputStream> montarContraAssinaturas(ContextoAssinaturaCMS contexto)
			throws ExcecaoCMS {

		try {
			List<InputStream> assinaturas = new ArrayList<InputStream>();
			ASN1EncodableVector atributos;

			InputStream streamAtual;
			DadosCMS dadosCopia;
			int indice;
			int indiceBloco = 0;

			AlgoritmoHash algoritmoAtributoAssinado;
			atributos = montarAtributosIniciais(contexto, false);
			DadosCMS dados = new DadosCMS(contexto);

			if (contexto.getPoliticaAssinatura().getAtributosNaoAssinadosObrigatorios().contains(AttributeOids.CERTIFICATE_CHAIN.getId())) {
				dados.addCertificates(contextoAssinador.getCadeia());
			}

			if (contexto.getPoliticaAssinatura().getAtributosNaoAssinadosObrigatorios().contains(AttributeOids.REVOCATION_DATA.getId())) {
				dados.addCrls(contextoAssinador.getLCRs());
				dados.addOcspResponse(contextoAssinador.getRespostaOCSP());
			}

			AssinaturaCMS assinaturaBase = new AssinaturaCMS(contexto);
			assinaturaBase.atributosNaoAssinados = atributos;
			for (int i = 0; i < contexto.getQuantidadeConteudos(); i++) {
				dadosCopia = new DadosCMS(dados);

				streamAtual = contexto.getConteudo(i).getInputStream();
				dadosCopia.loadSignature(streamAtual);
				IOUtils.closeQuietly(streamAtual);

				// indiceBloco runs across all contents, in the same order in which
				// gerarAtributosContraAssinatura built the blocks. For example, content 0 with two
				// signatures uses blocks 0 and 1, and content 1 with one signature uses block 2.
				// The CMS contents must therefore hold the same signatures, in the same order, at
				// both steps.
				indice = 0;
				while (indice < dadosCopia.signerInfos.size()) {
					AssinaturaCMS assinatura = new AssinaturaCMS(assinaturaBase);
					assinatura.definirAtributoAssinado(contexto.getAtributoAssinado(indiceBloco));

					algoritmoAtributoAssinado = algoritmoHashDoAtributo(assinatura.atributosAssinados);
					contexto.setAlgoritmoHash(algoritmoAtributoAssinado);
					dadosCopia.addDigestAlgorithm(algoritmoAtributoAssinado);
					assinatura.preencherDados(contexto);

					assinatura.valorAssinatura = new DEROctetString(contexto.getBlocoDeAssinatura(indiceBloco));
					montarAtributos(contexto, dadosCopia, assinatura, indiceBloco, false);
					// The new signature becomes a counter-signature of existing signature number
					// indice and is not added as another top-level signer.
					dadosCopia.signerInfos.get(indice).contraAssinaturas.add(assinatura);
					indiceBloco += 1;
					indice += 1;
				}

				if (contexto.isAttached()) {
					if (dadosCopia.contentFile == null) {
						dadosCopia.contentFile = contexto.getDocumentoOriginal(i);
					}
					assinaturas.add(dadosCopia.generateAttachedSignature(true));
				} 
				else  {
					assinaturas.add(dadosCopia.generateDetachedSignature());
				}
			}

			contexto.apagarArquivos();
			return assinaturas;
		}
		catch (ExcecaoCMS excecao) {
			contexto.apagarArquivos();
			throw excecao;
		}
	}

	/**
	 * Valida o contexto passado e converte-o para ContextoAssinaturaCMS. Observe que, em adicao,
	 * deve existir pelo menos uma assinatura no contexto.
	 * 
	 * @param contexto o contexto a ser generalizado.
	 * @return uma instancia do <tt>ContextoAssinaturaCMS</tt>.
	 * @throws ExcecaoCMS se as validacoes falharem.
	 */
	private ContextoAssinaturaCMS validarContextoFinalizacao(ContextoAssinaturaAbstract contexto) throws ExcecaoCMS {
		if (contexto == null || (!(contexto instanceof ContextoAssinaturaCMS))) {
			throw new ExcecaoCMS("excecao.signer.cms.contexto.invalido");
		}

		verificarInstalacao(contexto);

		ContextoAssinaturaCMS contextoCMS;

		contextoCMS = (ContextoAssinaturaCMS) contexto;
		try {
			validarCertificado(contextoCMS.getCertificado());
		} catch (ExcecaoSigner excecao) {
			throw new ExcecaoCMS(excecao.getChave(), excecao.getMessage(), excecao);
		}

		// Finalization requires an algorithm on the context, normally left there by
		// initialization.
		if (contextoCMS.getAlgoritmoHash() == null) {
			throw new ExcecaoCMS("excecao.signer.cms.finalizar.algoritmo.ausente");
		}

		try {
			validarPolitica(contextoCMS);
		} catch (ExcecaoSigner excecao) {
			throw new ExcecaoCMS(excecao.getChave(), excecao.getMessage(), excecao);
		}

		if (contextoCMS.getPoliticaAssinatura() == null) {
			throw new ExcecaoCMS("excecao.signer.cades.finalizar.politica.ausente");
		}

		// At least one signature block must be present.
		if (contextoCMS.getQuantidadeBlocoDeAssinaturas() == 0) {
			throw new ExcecaoCMS("excecao.signer.cms.finalizar.assinaturas.ausentes");
		}

		// An attached plain signature needs contents or originals to embed.
		if (contextoCMS.isAttached() && contextoCMS.getTipoOperacao() == TipoOperacao.Assinatura 
				&& contextoCMS.getQuantidadeConteudos() == 0 && contextoCMS.getQuantidadeDocumentosOriginais() == 0) {
			throw new ExcecaoCMS("excecao.signer.cms.conteudos.ausentes");
		}

		// Co-signing and counter-signing read the existing CMS from the contents, so contents are
		// mandatory.
		if ((contextoCMS.getTipoOperacao() == TipoOperacao.Coassinatura || contextoCMS.getTipoOperacao() == TipoOperacao.Contra_Assinatura) 
				&& contextoCMS.getQuantidadeConteudos() == 0) {
			throw new ExcecaoCMS("excecao.signer.cms.conteudos.ausentes");
		}

		try {
			getCadeiaLCR(contextoCMS);
		} catch (ExcecaoSigner excecao) {
			throw new ExcecaoCMS(excecao.getChave(), excecao.getMessage(), excecao);
		}

		return contextoCMS;
	}

	/**
	 * Verifica a instalacao das classes de atributos, exceto para politicas basicas
	 * que nao sejam CAdES.
	 * 
	 * @throws ExcecaoCMS se o construtor esperado pelas classes de atributos
	 * nao for encontrado.
	 */
	private static void verificarInstalacao(ContextoAssinaturaAbstract contexto) throws ExcecaoCMS {
		boolean possuiEstrategiaDeCadesATRegistrada = contexto.getPoliticaAssinatura() != null && 
				contexto.getPoliticaAssinatura().getPadrao() == Padrao.CADES;

		// Basic profiles outside CAdES skip the installation check.
		if (!possuiEstrategiaDeCadesATRegistrada && contexto.getPerfilPolitica().isBasica())
			return;

		try {
			// One attribute class is probed for the constructor signature that criarAtributo uses
			// by reflection.
			AtributoSigPolicyId.class.getConstructor(ContextoAssinaturaCMS.class, ContextoAssinador.class, 
					DadosCMS.class, AssinaturaCMS.class, int.class);
		} catch (NoSuchMethodException excecao) {
			throw new ExcecaoCMS("excecao.signer.cms.instalacao.invalida");
		}
	}

}
