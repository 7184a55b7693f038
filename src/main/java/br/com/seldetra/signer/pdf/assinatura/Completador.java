/*
 * Completes the signatures already present in a PDF by adding signature timestamps, certificate
 * chains, revocation data and document timestamps, and writes the results into the same temporary
 * copy of the file. Each public entry point loads the input into a FileHandlerOutputStream, reads
 * the document with PDFBox and goes through the signed signature fields one at a time. RFC 3161
 * document timestamps are set aside, and the remaining signatures have their CMS contents
 * rewritten at their byte-range offsets. For each signature, obterCadeias fills the chain fields
 * first, obterRespostasOcsp then records which chains got OCSP answers, and obterLcrs reads those
 * flags, so the three must run in that order. A document timestamp is then added or replaced when
 * any signature's policy or the optional attributes ask for one.
 */
package br.com.seldetra.signer.pdf.assinatura;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.signer.base.assinatura.CompletadorAbstract;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.AtributoOpcional;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.enums.TipoDadosRevogacao;
import br.com.seldetra.signer.base.enums.VerificacaoEstadoRevogacao;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.lpa.GerenciadorLPA;
import br.com.seldetra.signer.base.lpa.LPA;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.signer.pades.politica.asn1.BrExtDSS;
import br.com.seldetra.signer.pades.politica.asn1.PdfEntry;
import br.com.seldetra.signer.pades.politica.asn1.VRIDictionary;
import br.com.seldetra.signer.pades.politica.etsi.PoliticaAssinaturaCarimboDocumento;
import br.com.seldetra.signer.pades.politica.etsi.PoliticaAssinaturaPAdESBB;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AssinaturaCMS;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.DadosCMS;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.PolicyIdentifier;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.PdfSigner;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.DocumentoPDFIncremental;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AttributeIds;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.signer.pdf.politica.PoliticaAssinaturaPDFBasica;
import br.com.seldetra.signer.pdf.util.TipoRestricaoPDF;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.excecoes.ExcecaoX509;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.ocsp.RespostaOCSP;
import br.com.seldetra.x509.ocsp.RespostaOCSPBasica;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Completa assinaturas PDF com carimbos e dados de validação.
 *
 */
public class Completador extends CompletadorAbstract {
	/**
	 * Holds the DSS dictionary that carregarDocumento loads from the catalog, which
	 * embedValidationData later extends.
	 */
	private final PdfSigner utilitarioPdf = new PdfSigner();
	/**
	 * Policy given to every timestamp request; it stays null if its construction fails in
	 * inicializarProvedores.
	 */
	private PoliticaAssinaturaCarimboDocumento politicaCarimboDocumento;
	/**
	 * Each chain list is shaped [leaf, issuer, ...] by obterCadeias and read by the OCSP and CRL
	 * steps through indices 0 and 1; completarTodasAssinaturas replaces the lists before each
	 * signature so chains from different signatures do not mix.
	 */
	private List<X509Certificado> cadeiaPrincipal = new ArrayList<X509Certificado>();
	private List<X509Certificado> cadeiaCarimbo = new ArrayList<X509Certificado>();
	private List<X509Certificado> cadeiaAssinante = new ArrayList<X509Certificado>();
	/**
	 * LPA loaded on first use by obterPoliticaAssinatura and reused for later signatures on this
	 * instance.
	 */
	private LPA lpa;
	/**
	 * Set by obterRespostasOcsp and read by obterLcrs to decide whether the first CRL of the
	 * matching chain is dropped.
	 */
	private boolean respostaOcspPrincipalObtida;
	private boolean respostaOcspCarimboObtida;
	private boolean respostaOcspAssinanteObtida;
	private static final String MENSAGEM_OCSP_NULA = "excecao.signer.pdf.completar.ocsp.nula";

	/**
	 * Registers the crypto provider and builds the document-timestamp policy before any other
	 * method can use them.
	 */
	public Completador(ContextoAssinador contextoAssinador) {
		this.contexto = contextoAssinador;
		inicializarProvedores();
	}

	@Override
	public InputStream completarAssinatura(InputStream arquivo) throws ExcecaoSigner {
		return completarTodasAssinaturas(arquivo);
	}

	@Override
	public InputStream adicionarCarimboDeAssinatura(InputStream arquivo) throws ExcecaoSigner {
		return adicionarCarimbosAssinatura(arquivo);
	}

	/**
	 * Wraps a single stream in a fresh context and returns only the first output, because a single
	 * content yields a single stamped document.
	 */
	public InputStream adicionarCarimboDeDocumento(InputStream arquivo, AlgoritmoHash algoritmoHash) throws IOException, ExcecaoSigner {
		ContextoAssinaturaPDF contextoAssinaturaPDF = new ContextoAssinaturaPDF(null, null);
		contextoAssinaturaPDF.addConteudo(arquivo);
		contextoAssinaturaPDF.setAlgoritmoHash(algoritmoHash);
		return gerarCarimbosDocumento(contextoAssinaturaPDF).get(0);
	}

	public List<InputStream> adicionarCarimboDeDocumento(ContextoAssinaturaPDF contexto) throws IOException, ExcecaoSigner {
		return gerarCarimbosDocumento(contexto);
	}

	/**
	 * Checks the preconditions of gerarCarimbosDocumento in order; a single document configuration
	 * (count 0 or 1) is accepted for any number of contents, but two or more must match the
	 * content count, e.g. 3 configurations for 2 contents fails.
	 */
	private static void validarContexto(ContextoAssinaturaPDF contexto) throws ExcecaoPDF {
		if (contexto == null) {
			throw new ExcecaoPDF("excecao.signer.pdf.contexto.invalido");
		}

		if (contexto.getAlgoritmoHash() == null) {
			throw new ExcecaoPDF("excecao.signer.pdf.finalizar.algoritmo.ausente");
		}

		if (contexto.getQuantidadeConteudos() == 0) {
			throw new ExcecaoPDF("excecao.signer.pdf.documento.ausente");
		}

		if (contexto.getQuantidadeConfiguracoesDocumentos() > 1
				&& contexto.getQuantidadeConfiguracoesDocumentos() != contexto.getQuantidadeConteudos()) {
			throw new ExcecaoPDF("excecao.signer.pdf.inicializar.numero.configuracoes.diferente");
		}
	}

	private List<InputStream> gerarCarimbosDocumento(ContextoAssinaturaPDF contexto) throws IOException, ExcecaoSigner {
		try {
			validarContexto(contexto);

			List<byte[]> conteudo = new ArrayList<>();
			for (int i = 0; i < contexto.getQuantidadeConteudos(); i++) {
				// Refuses the whole batch if any content's DocMDP permission value equals the
				// ordinal of DESABILITAR_QUALQUER_ALTERACAO, before any timestamp is requested.
				if (TipoRestricaoPDF.DESABILITAR_QUALQUER_ALTERACAO.ordinal() == obterPermissaoDocMdp(new DocumentoPDFIncremental(contexto.getConteudo(i)).documento)) {
					throw new ExcecaoPDF("excecao.signer.pdf.inicializar.desabilitar.alteracao");
				}
			}

			// The accumulator list starts empty and is filled by gerarCarimbos with one encoded
			// timestamp per prepared hash.
			contexto.setPoliticaAssinatura(politicaCarimboDocumento);
			return gerarCarimbos(contexto, conteudo);
		} catch (ExcecaoPDF e) {
			throw e;
		}
	}

	/**
	 * Copies the whole input into saida first, so that later steps can patch signature contents in
	 * that copy with writeSignatureAt while PDFBox reads the loaded document.
	 */
	private PDDocument carregarDocumento(InputStream arquivo, FileHandlerOutputStream saida) throws IOException {
		IOUtils.copyLarge(arquivo, saida);
		MemoryUsageSetting memoryUsageSetting = MemoryUsageSetting.setupTempFileOnly();
		memoryUsageSetting.setTempDir(new File(UteisIO.getDiretorioTemporario()));
		PDDocument documento;
		// The document is parsed from whichever storage saida ended up using, either its byte
		// buffer or its temporary file.
		if (saida.isInMemory()) {
			documento = PDDocument.load(saida.getData());
		} else {
			documento = PDDocument.load(saida.getFile());
		}
		PDDocumentCatalog catalogo = documento.getDocumentCatalog();
		utilitarioPdf.loadDssDictionary(catalogo);
		return documento;
	}

	/**
	 * Returns the patched copy, or a new document with an extra document timestamp when any
	 * completed signature asked for one; the document is closed in every case by the finally
	 * block.
	 */
	private InputStream completarTodasAssinaturas(InputStream arquivo) throws ExcecaoSigner {
		try {
			FileHandlerOutputStream saida = new FileHandlerOutputStream(0, "bry-pdf-", ".tmp");
			PDDocument documento = carregarDocumento(arquivo, saida);
			try {
			COSArray camposAssinados = obterCamposAssinados(documento);
			// The loop count comes from PDFBox's signature dictionaries, yet indices go into the
			// deduplicated field array, so both are expected to have the same size.
			int qtdAssinaturas = documento.getSignatureDictionaries().size();
			boolean adicionarCarimbosDocumento = false;
			ArrayList<COSDictionary> assinaturasRfc3161 = new ArrayList<>();

			for (int i = 0; i < qtdAssinaturas; i++) {
				// Fresh chain lists for each signature, because obterCadeias only appends to them.
				cadeiaCarimbo = new ArrayList<>();
				cadeiaAssinante = new ArrayList<>();
				cadeiaPrincipal = new ArrayList<>();
				COSDictionary assinatura = obterDicionarioAssinatura(camposAssinados, i);
				// Signatures with this subfilter are document timestamps; they are kept for
				// completarComCarimboRfc3161 instead of being completed.
				if ("ETSI.RFC3161".equals(assinatura.getNameAsString(COSName.SUB_FILTER))) {
					assinaturasRfc3161.add(assinatura);
				} else {
					// The flag is OR-ed so that one signature asking for a document timestamp is
					// enough for the whole file.
					adicionarCarimbosDocumento |= completarAssinaturaIndice(saida, camposAssinados, i);
				}
			}
			if (adicionarCarimbosDocumento) {
				return completarComCarimboRfc3161(saida, assinaturasRfc3161);
			}
			return saida.getInputStream();
			} finally {
				documento.close();
			}
		} catch (IOException e) {
			throw new ExcecaoPDF("excecao.signer.pdf.completar.estrutura.pdf", e);
		} catch (ExcecaoPDF e) {
			throw e;
		} catch (ExcecaoSigner e) {
			throw new ExcecaoPDF("excecao.signer.pdf.completar.estrutura.assinatura", e);
		}
	}

	/**
	 * Decides between repairing the first existing document timestamp in place and appending a new
	 * one, always hashing with SHA-256.
	 */
	private InputStream completarComCarimboRfc3161(FileHandlerOutputStream saida, ArrayList<COSDictionary> assinaturasRfc3161) throws ExcecaoSigner {
		try {
			List<byte[]> carimbosDocumentoAtualizados = new ArrayList<>();
			ContextoAssinaturaPDF contexto = new ContextoAssinaturaPDF(null, null);
			contexto.setAlgoritmoHash(AlgoritmoHash.SHA256);
			contexto.addConteudo(saida);
			contexto.setPoliticaAssinatura(politicaCarimboDocumento);
			if (!assinaturasRfc3161.isEmpty()) {
				// Only the first RFC 3161 signature found is examined; its Contents bytes are
				// parsed as a timestamp token.
				byte[] carimboDocumento = ((COSString) assinaturasRfc3161.get(0).getDictionaryObject(COSName.CONTENTS)).getBytes();
				Carimbo carimbo = new Carimbo(new ByteArrayInputStream(carimboDocumento));

				InputStream conteudo = saida.getInputStream();
				int[] aByteRange = obterByteRange(assinaturasRfc3161.get(0));
				byte[] hashAssinado;
				try {
					// Recomputes the digest of the bytes that timestamp covers, so its integrity
					// can be checked against the current file.
					hashAssinado = calcularHashAssinado(conteudo, contexto.getAlgoritmoHashString(), aByteRange);
				} finally {
					conteudo.close();
				}
				// A status ordinal above 0 means the integrity check did not return the first
				// status, so the token is replaced at the same offset: the old hex is zero-filled
				// first, then a new token over the same hash is written.
				if (verificadorCarimbo.verificarIntegridadeCarimbo(carimbo, hashAssinado).getStatusVerificacao().ordinal() > 0) {
					PdfSigner.writeSignatureAt(X509Util.toHexString(new byte[carimboDocumento.length]).getBytes(), aByteRange[1], saida.getFile());
					carimboDocumento = this.contexto.gerarCarimbo(contexto, hashAssinado).getEncoded();
					PdfSigner.writeSignatureAt(X509Util.toHexString(carimboDocumento).getBytes(), aByteRange[1], saida.getFile());
				} else {
					// An intact existing timestamp is kept and a further document timestamp is
					// appended through gerarCarimbos.
					return gerarCarimbos(contexto, carimbosDocumentoAtualizados).get(0);
				}
			} else {
				return gerarCarimbos(contexto, carimbosDocumentoAtualizados).get(0);
			}
			return saida.getInputStream();
		} catch (IOException e) {
			throw new ExcecaoPDF("excecao.signer.pdf.completar.estrutura.pdf", e);
		} catch (NoSuchAlgorithmException e) {
			throw new ExcecaoPDF("excecao.signer.pdf.completar.estrutura.pdf", e);
		} catch (NoSuchProviderException e) {
			throw new ExcecaoPDF("excecao.signer.pdf.completar.estrutura.pdf", e);
		} catch (ExcecaoX509 e) {
			throw new ExcecaoPDF("excecao.signer.pdf.completar.estrutura.pdf", e);
		}
	}

	/**
	 * Asks PdfSigner for one hash per prepared content, requests one timestamp per hash in that
	 * order, and embeds the list back; any failure while requesting timestamps is rethrown as a
	 * document-timestamp error.
	 */
	private List<InputStream> gerarCarimbos(ContextoAssinaturaPDF contexto, List<byte[]> carimbosDocumentoAtualizados) throws ExcecaoPDF {
		List<byte[]> hashes = utilitarioPdf.prepareTimestampHashes(contexto);
		try {
			for (byte[] hash : hashes) {
				carimbosDocumentoAtualizados.add(this.contexto.gerarCarimbo(contexto, hash).getEncoded());
			}
		} catch (Exception e) {
			throw new ExcecaoPDF("excecao.signer.pdf.completar.carimbo.documento", e);
		}
		return PdfSigner.embedTimestamps(contexto, carimbosDocumentoAtualizados);
	}

	/**
	 * Completes one signature: optional timestamp, chains, OCSP, CRLs and DSS data, then returns
	 * whether a document timestamp is wanted; a signature with no resolvable policy is left
	 * untouched and returns false.
	 */
	private boolean completarAssinaturaIndice(FileHandlerOutputStream saida, COSArray camposAssinados, int indice) throws ExcecaoSigner {
		COSDictionary assinatura = obterDicionarioAssinatura(camposAssinados, indice);
		validarAtributosOpcionais(assinatura);
		// Raw CMS bytes from the Contents entry; they are replaced below if a new timestamp is
		// embedded.
		byte[] primeiraBufferAssinatura = ((COSString) assinatura.getDictionaryObject(COSName.CONTENTS)).getBytes();
		int[] identacao = obterByteRange(assinatura);
		DadosCMS dadosCms = new DadosCMS(new ByteArrayInputStream(primeiraBufferAssinatura), true);
		AssinaturaCMS assinaturaLpa = dadosCms.signerInfos.get(0);
		PoliticaAssinaturaPDFBasica politicaAssinatura = obterPoliticaAssinatura(assinaturaLpa);
		if (politicaAssinatura != null) {
			Padrao padrao = politicaAssinatura.getPadrao();
			Date applicationTime = new Date();

			// A signature timestamp is handled when the policy makes the timestamp attribute
			// mandatory or the caller asked for it as an optional attribute.
			if (politicaAssinatura.isAtributoObrigatorio(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern())
					|| opcionais.contains(AtributoOpcional.CARIMBO_ASSINATURA)) {
				if (precisaNovoCarimbo(assinaturaLpa)) {
					// The old Contents are overwritten with zero-valued hex of the same length, so
					// a shorter new encoding leaves no trailing bytes of the old one.
					PdfSigner.writeSignatureAt(X509Util.toHexString(new byte[primeiraBufferAssinatura.length]).getBytes(), identacao[1], saida.getFile());
					primeiraBufferAssinatura = gerarCarimboAssinatura(saida, identacao, dadosCms, assinaturaLpa);
				}
				// Removing the option here means later signatures in the same run get a timestamp
				// only when their own policy requires it.
				opcionais.remove(AtributoOpcional.CARIMBO_ASSINATURA);
			}

			// atualiza o objeto caso tenha sido assinado um carimbo.
			dadosCms = new DadosCMS(new ByteArrayInputStream(primeiraBufferAssinatura), true);
			// Reparsed because primeiraBufferAssinatura may now hold the CMS with the new
			// timestamp attribute.
			assinaturaLpa = dadosCms.signerInfos.get(0);

			// The hash is taken from the final signature bytes, so it matches what
			// embedValidationData will store for this signature.
			String hashDocumento = PdfSigner.computeDocumentHash(primeiraBufferAssinatura, identacao);
			List<?> atributos = assinaturaLpa.obterAtributos(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
			X509Certificado certificadoCarimbo = null;
			// The timestamp certificate, when present, adds its chain and revocation data to the
			// ones for the signer.
			if (!atributos.isEmpty() && (atributos.get(0) instanceof Carimbo)) {
				certificadoCarimbo = ((Carimbo) atributos.get(0)).getCertificado();
			}
			AssinaturaCMS assinaturaLpaPadesDoc = obterAssinaturaLpa(politicaAssinatura);
			Set<X509Certificado> certificados = obterCadeias(assinaturaLpa.certificado, certificadoCarimbo, assinaturaLpaPadesDoc,
					padrao);
			// The verification date is set to the start of this signature's completion before
			// revocation data is requested.
			contexto.setDataVerificacao(applicationTime);
			Set<RespostaOCSPBasica> respostas = obterRespostasOcsp(politicaAssinatura);
			Set<X509LCR> crls = obterLcrs(certificadoCarimbo, assinaturaLpaPadesDoc, padrao, politicaAssinatura);
			BrExtDSS dss = criarDss(certificados, crls, politicaAssinatura);

			// Insere os dados de validação no arquivo
			utilitarioPdf.embedValidationData(saida.getFile(), hashDocumento, certificados, crls, respostas, assinaturaLpaPadesDoc, lpa,
					politicaAssinatura, dss);

			// A document timestamp is wanted when the policy lists mandatory timestamp attributes
			// or the caller asked for CARIMBO_DOC.
			if (politicaAssinatura.getAtributosCarimboObrigatoriosAssinatura() != null || opcionais.contains(AtributoOpcional.CARIMBO_DOC)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rejects optional attributes that cannot apply to non pbad.pades signatures: it throws only
	 * when the set is non-empty and holds none of CARIMBO_ASSINATURA, VALORES_CERTIFICADOS or
	 * VALORES_REVOGACAO. For example, {PADES_LPA} on an ETSI.CAdES.detached signature throws the
	 * etsi message with the text "PADES_LPA".
	 */
	private void validarAtributosOpcionais(COSDictionary assinatura) throws ExcecaoPDF {
		String subfiltro = assinatura.getNameAsString(COSName.SUB_FILTER);
		if (!subfiltro.equalsIgnoreCase("pbad.pades") &&
				(!opcionais.isEmpty() && !opcionais.contains(AtributoOpcional.CARIMBO_ASSINATURA) &&
						!opcionais.contains(AtributoOpcional.VALORES_CERTIFICADOS) &&
						!opcionais.contains(AtributoOpcional.VALORES_REVOGACAO))) {
			StringBuilder sb = new StringBuilder();
			for (AtributoOpcional op : opcionais) {
				sb.append(op.name() + ", ");
			}
			String opcionaisString = sb.toString();
			// Removes the trailing ", " left by the loop, e.g. "A, B, " becomes "A, B"; the set is
			// non-empty here, so the string is at least two characters long.
			opcionaisString = opcionaisString.substring(0, opcionaisString.length() - 2);
			if (subfiltro.equalsIgnoreCase("ETSI.CAdES.detached")) {
				throw new ExcecaoPDF("excecao.signer.pdf.completar.atributos.invalidos.etsi", opcionaisString);
			} else {
				throw new ExcecaoPDF("excecao.signer.pdf.completar.atributos.invalidos.basica", opcionaisString);
			}
		}
	}

	@Override
	protected void converterPerfilETSI() {
		opcionais.clear();
		switch (perfilAssinaturaETSI) {
		case ETSI_LTA:
			opcionais.add(AtributoOpcional.CARIMBO_DOC);
		case ETSI_LT:
			opcionais.add(AtributoOpcional.VALORES_CERTIFICADOS);
			opcionais.add(AtributoOpcional.VALORES_REVOGACAO);
		case ETSI_T:
			opcionais.add(AtributoOpcional.CARIMBO_ASSINATURA);
		default:
			break;
		}
	}

	/**
	 * Describes which DSS and VRI entries embedValidationData should write, and returns null when
	 * there are neither certificates nor CRLs.
	 */
	private BrExtDSS criarDss(Set<X509Certificado> certificados, Set<X509LCR> crls, PoliticaAssinatura politica) {
		BrExtDSS dss = null;
		if (!certificados.isEmpty() || !crls.isEmpty()) {
			dss = new BrExtDSS();
			dss.addEntry(new PdfEntry(COSName.TYPE.getName(), AttributeIds.DSS_TYPE, null));
			VRIDictionary vriDictionary = new VRIDictionary();
			vriDictionary.addEntry(new PdfEntry(COSName.TYPE.getName(), AttributeIds.VRI_TYPE, null));
			if (!certificados.isEmpty()) {
				dss.addEntry(new PdfEntry(AttributeIds.DSS_CERTS, null, null));
				vriDictionary.addEntry(new PdfEntry(AttributeIds.VRI_CERT, null, null));
			}
			if (!crls.isEmpty()) {
				dss.addEntry(new PdfEntry(AttributeIds.VALIDATION_VALUES, null, VerificacaoEstadoRevogacao.eitherCheck));
				vriDictionary.addEntry(new PdfEntry(AttributeIds.VALIDATION_VALUES, null, VerificacaoEstadoRevogacao.eitherCheck));
			}
			// The ADRA profile forces the policy artifact, LPA and LPA-signature entries even when
			// the matching optional attribute was not requested.
			if (opcionais.contains(AtributoOpcional.PADES_PA) || politica.getPerfil() == Perfil.ADRA) {
				dss.addEntry(new PdfEntry(AttributeIds.DSS_POLICY_ARTIFACT, null, null));
				vriDictionary.addEntry(new PdfEntry(AttributeIds.VRI_POLICY_ARTIFACT, null, null));
			}
			if (opcionais.contains(AtributoOpcional.PADES_LPA) || politica.getPerfil() == Perfil.ADRA) {
				dss.addEntry(new PdfEntry(AttributeIds.DSS_LPA, null, null));
				vriDictionary.addEntry(new PdfEntry(AttributeIds.VRI_LPA, null, null));
			}
			if (opcionais.contains(AtributoOpcional.PADES_ASSINATURA_LPA) || politica.getPerfil() == Perfil.ADRA) {
				dss.addEntry(new PdfEntry(AttributeIds.DSS_LPA_SIGNATURE, null, null));
				vriDictionary.addEntry(new PdfEntry(AttributeIds.VRI_LPA_SIGNATURE, null, null));
			}
			dss.vriDictionary = vriDictionary;
		}
		return dss;
	}

	/**
	 * Collects OCSP responses for the signer, timestamp and LPA-signer chains, querying each leaf
	 * with its issuer at index 1. When the data type is OCSP, a missing answer or any signer error
	 * is thrown; otherwise errors are swallowed and whatever was collected so far is returned.
	 */
	private Set<RespostaOCSPBasica> obterRespostasOcsp(PoliticaAssinatura politica) throws ExcecaoSigner {
		Set<RespostaOCSPBasica> respostas = new HashSet<RespostaOCSPBasica>();
		// The flags are reset here, so they always describe the latest call, which obterLcrs reads
		// right after.
		respostaOcspPrincipalObtida = false;
		respostaOcspCarimboObtida = false;
		respostaOcspAssinanteObtida = false;
		try {
			// OCSP is also requested whenever the configured revocation type is not CRL-only, even
			// if no profile or option asks for revocation values.
			if (opcionais.contains(AtributoOpcional.VALORES_REVOGACAO) || politica.getPerfil() == Perfil.ADRC
					|| politica.getPerfil() == Perfil.ADRA || politica.getPerfil() == Perfil.CADEIA_LCR
					|| politica.getPerfil() == Perfil.COMPLETA || tipoDadosRevogacao != TipoDadosRevogacao.LCR) {
				RespostaOCSP ocsp = cadeiaPrincipal.isEmpty() ? null : contexto.getRespostaOCSP(cadeiaPrincipal.get(0), cadeiaPrincipal.get(1));
				if (ocsp == null && tipoDadosRevogacao == TipoDadosRevogacao.OCSP) {
					throw new ExcecaoPDF(MENSAGEM_OCSP_NULA);
				}
				if (ocsp != null) {
					respostaOcspPrincipalObtida = true;
					respostas.add(ocsp);
				}

				if (!cadeiaCarimbo.isEmpty()) {
					ocsp = contexto.getRespostaOCSP(cadeiaCarimbo.get(0), cadeiaCarimbo.get(1));
					if (ocsp == null && tipoDadosRevogacao == TipoDadosRevogacao.OCSP) {
						throw new ExcecaoPDF(MENSAGEM_OCSP_NULA);
					}
					if (ocsp != null) {
						respostaOcspCarimboObtida = true;
						respostas.add(ocsp);
					}
				}

				if (!cadeiaAssinante.isEmpty()) {
					ocsp = contexto.getRespostaOCSP(cadeiaAssinante.get(0), cadeiaAssinante.get(1));
					if (ocsp == null && tipoDadosRevogacao == TipoDadosRevogacao.OCSP) {
						throw new ExcecaoPDF(MENSAGEM_OCSP_NULA);
					}
					if (ocsp != null) {
						respostaOcspAssinanteObtida = true;
						respostas.add(ocsp);
					}
				}

			}
		} catch (ExcecaoSigner e) {
			if (tipoDadosRevogacao == TipoDadosRevogacao.OCSP) {
				throw e;
			}
		}
		return respostas;
	}

	/**
	 * Gathers CRLs for each chain and expects one fewer CRL than certificates, e.g. a chain of
	 * leaf, intermediate and root needs 2 CRLs. When OCSP answered for that chain, the first CRL
	 * is dropped, so that example adds only 1.
	 */
	private Set<X509LCR> obterLcrs(X509Certificado carimbo, AssinaturaCMS assinaturaAutorLpa, Padrao padrao, PoliticaAssinatura politica)
			throws ExcecaoPDF {
		Set<X509LCR> respostas = new HashSet<X509LCR>();
		if (opcionais.contains(AtributoOpcional.VALORES_REVOGACAO) || politica.getPerfil() == Perfil.ADRC
				|| politica.getPerfil() == Perfil.ADRA || politica.getPerfil() == Perfil.CADEIA_LCR
				|| politica.getPerfil() == Perfil.COMPLETA) {

			List<X509LCR> lcrs = new ArrayList<X509LCR>();
			try {
				lcrs = contexto.getLCRs(cadeiaPrincipal);
				if (!(lcrs.size() == cadeiaPrincipal.size() - 1)) {
					throw new ExcecaoPDF("excecao.signer.pdf.completar.lcr.incompleta");
				}
				if (respostaOcspPrincipalObtida) {
					lcrs.remove(0);
				}
				respostas.addAll(lcrs);
			} catch (ExcecaoSigner e) {
				// For the CMS standard a failure on the signer or timestamp chain is tolerated and
				// that chain simply adds no CRLs.
				if (padrao != Padrao.CMS) {
					throw new ExcecaoPDF("excecao.signer.pdf.completar.lcr", e);
				}
			}

			if (carimbo != null) {
				try {
					lcrs = contexto.getLCRs(cadeiaCarimbo);
					if (!(lcrs.size() == cadeiaCarimbo.size() - 1)) {
						throw new ExcecaoPDF("excecao.signer.pdf.completar.lcr.incompleta");
					}
					if (respostaOcspCarimboObtida) {
						lcrs.remove(0);
					}
					respostas.addAll(lcrs);
				} catch (ExcecaoSigner e) {
					if (padrao != Padrao.CMS) {
						throw new ExcecaoPDF("excecao.signer.pdf.completar.lcr", e);
					}
				}
			}

			// Failures on the LPA signer's chain are thrown regardless of the standard.
			if (assinaturaAutorLpa != null) {
				try {
					lcrs = contexto.getLCRs(cadeiaAssinante);
					if (!(lcrs.size() == cadeiaAssinante.size() - 1)) {
						throw new ExcecaoPDF("excecao.signer.pdf.completar.lcr.incompleta");
					}
					if (respostaOcspAssinanteObtida) {
						lcrs.remove(0);
					}
					respostas.addAll(lcrs);
				} catch (ExcecaoSigner e) {
					throw new ExcecaoPDF("excecao.signer.pdf.completar.lcr", e);
				}
			}
		}
		return respostas;
	}

	/**
	 * Rejects a signer certificate whose end date is already past, then fills each chain field
	 * with getCadeia's result and puts the leaf at index 0. The returned set receives the
	 * getCadeia results, added before each leaf is inserted.
	 */
	private Set<X509Certificado> obterCadeias(X509Certificado certificadoAssinante, X509Certificado certificadoCarimbo,
			AssinaturaCMS assinaturaAutorLpa, Padrao padrao) throws ExcecaoPDF {
		Set<X509Certificado> cadeia = new HashSet<>();
		if (certificadoAssinante.getDataTermino().before(new Date())) {
			throw new ExcecaoPDF("excecao.signer.pdf.completar.certificado.expirado");
		}
		try {
			this.cadeiaPrincipal.addAll(this.contexto.getCadeia(certificadoAssinante));
			cadeia.addAll(this.cadeiaPrincipal);
			this.cadeiaPrincipal.add(0, certificadoAssinante);
		} catch (ExcecaoSigner e) {
			// For the CMS standard an unresolvable signer or timestamp chain leaves that list
			// empty, which later makes the OCSP step skip it.
			if (padrao != Padrao.CMS) {
				throw new ExcecaoPDF("excecao.signer.pdf.completar.cadeia", e);
			}
		}

		if (certificadoCarimbo != null) {
			try {
				this.cadeiaCarimbo.addAll(this.contexto.getCadeia(certificadoCarimbo));
				cadeia.addAll(this.cadeiaCarimbo);
				this.cadeiaCarimbo.add(0, certificadoCarimbo);
			} catch (ExcecaoSigner e) {
				if (padrao != Padrao.CMS) {
					throw new ExcecaoPDF("excecao.signer.pdf.completar.cadeia", e);
				}
			}
		}

		if (assinaturaAutorLpa != null) {
			try {
				X509Certificado assinaturaAutorLpCert = assinaturaAutorLpa.certificado;
				this.cadeiaAssinante.addAll(this.contexto.getCadeia(assinaturaAutorLpCert));
				cadeia.addAll(this.cadeiaAssinante);
				this.cadeiaAssinante.add(0, assinaturaAutorLpCert);
			} catch (ExcecaoSigner e) {
				throw new ExcecaoPDF("excecao.signer.pdf.completar.cadeia", e);
			}
		}
		return cadeia;
	}

	/**
	 * Loads the LPA's own signature when it is asked for or the profile is ADRA; any failure
	 * yields null, so the chain and CRL steps for the LPA signer are skipped.
	 */
	private AssinaturaCMS obterAssinaturaLpa(PoliticaAssinatura politicaAssinatura) {
		AssinaturaCMS assinLpa = null;
		try {
			if (opcionais.contains(AtributoOpcional.PADES_ASSINATURA_LPA) || politicaAssinatura.getPerfil() == Perfil.ADRA) {
				byte[] buffer = GerenciadorLPA.getInstance(Padrao.PADES).getAssinaturaLPA(Padrao.PADES);
				DadosCMS dados = new DadosCMS(new ByteArrayInputStream(buffer), true);
				assinLpa = dados.signerInfos.get(0);
			}
		} catch (Exception e) {
			return null;
		}
		return assinLpa;
	}

	private static X509Certificado obterCertificadoCarimbo(AssinaturaCMS assinLpa) {
		X509Certificado certificadoCarimbo = null;
		List<?> atributos = assinLpa.obterAtributos(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
		if (!atributos.isEmpty() && (atributos.get(0) instanceof Carimbo)) {
			certificadoCarimbo = ((Carimbo) atributos.get(0)).getCertificado();
		}
		return certificadoCarimbo;
	}

	/**
	 * Timestamps the signature value: unsigned attributes are cleared, the signature bytes are
	 * hashed with the signer's own algorithm, and the token goes back as the only unsigned
	 * attribute. The CMS is then regenerated and written as hex at the Contents offset.
	 */
	private byte[] gerarCarimboAssinatura(FileHandlerOutputStream saida, int[] identacao, DadosCMS dadosCms, AssinaturaCMS assinaturaAutor) throws ExcecaoPDF {
		try {
			ContextoAssinaturaPDF contextoAux = new ContextoAssinaturaPDF(null, null);
			contextoAux.setAlgoritmoHash(assinaturaAutor.obterAlgoritmoHash());
			contextoAux.setPoliticaAssinatura(politicaCarimboDocumento);

			// Remove os atributos não assinados
			assinaturaAutor.atributosNaoAssinados = new ASN1EncodableVector();

			// calcula o hash da assinatura e solicita o carimbo
			byte[] valor = X509Util.calcularHash(assinaturaAutor.obterAlgoritmoHash(), assinaturaAutor.signerInformation.getSignature());
			CMSSignedData cms = contexto.gerarCarimbo(contextoAux, valor);

			ASN1InputStream ais = new ASN1InputStream(cms.getEncoded());
			ais.close();
			ContentInfo contentInfo = ContentInfo.getInstance(ais.readObject());

			// adiciona carimbo nos atributos não assinados da primeira assinatura
			assinaturaAutor.adicionarAtributo(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(contentInfo)));
			byte[] buffer = IOUtils.toByteArray(dadosCms.generateDetachedSignature());
			// Hex doubles the size and two bytes of the gap between the ranges are excluded, e.g.
			// a gap of 20002 bytes holds at most 10000 CMS bytes.
			if ((buffer.length * 2) > (identacao[2] - identacao[1] - 2)) {
				throw new ExcecaoPDF("excecao.signer.pdf.completar.carimbo.assinatura");
			}
			PdfSigner.writeSignatureAt(X509Util.toHexString(buffer).getBytes(), identacao[1], saida.getFile());

			return buffer;
		} catch (Exception e) {
			throw new ExcecaoPDF("excecao.signer.pdf.completar.carimbo.assinatura", e);
		}
	}

	/**
	 * Returns true when there is no timestamp attribute or its full verification status ordinal is
	 * above 1. A usable timestamp returns false, but throws if the signer certificate expired
	 * before the timestamp's date.
	 */
	private boolean precisaNovoCarimbo(AssinaturaCMS assinaturaLpa) throws ExcecaoPDF {
		List<?> atributos = assinaturaLpa.obterAtributos(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
		if (!atributos.isEmpty() && (atributos.get(0) instanceof Carimbo)) {
			Carimbo carimboAssinatura = (Carimbo) atributos.get(0);
			if (verificadorCarimbo.verificarCarimboCompleto(carimboAssinatura, null).getStatusVerificacao().ordinal() <= 1) {
				Date reference = carimboAssinatura.getDataCarimbo();
				if (assinaturaLpa.certificado.getDataTermino().before(reference)) {
					throw new ExcecaoPDF("excecao.signer.pdf.completador.certificado.expirado");
				}
			} else {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Resolves the policy in this order: the LPA entry for the signature's policy identifier, then
	 * PAdES-BB when that attribute exists, then the basic PDF policy. Lookup failures, including a
	 * policy of another type, fall through to the basic policy, and null comes only when that
	 * cannot be built.
	 */
	private PoliticaAssinaturaPDFBasica obterPoliticaAssinatura(AssinaturaCMS assinaturaLpa) {
		try {
			if (lpa == null) {
				lpa = GerenciadorLPA.getInstance(Padrao.PADES).getLPA(Padrao.PADES);
			}
			PolicyIdentifier policyId = assinaturaLpa.getPolicyIdentifier();
			if (policyId != null) {
				return (PoliticaAssinaturaPDFBasica) lpa.getPoliticaAssinatura(policyId.policyId);
			} else {
				// Caso seja uma assinatura PAdES-BB
				if (assinaturaLpa.getPoliticaPadesBB() != null) {
					return new PoliticaAssinaturaPAdESBB(null);
				}
			}
		} catch (Exception e) {
			// A política está ausente do LPA
			// Deverá carregar a politica pdf basica e tentar assinar
		}
		
		try {
			return new PoliticaAssinaturaPDFBasica(null);
		} catch (ExcecaoPoliticaAssinatura e1) {
			return null;
		}

	}

	/**
	 * Returns the four ByteRange values as [first start, first length, second start, second
	 * length].
	 */
	private static int[] obterByteRange(COSDictionary assinatura) {
		COSArray byterange = (COSArray) assinatura.getDictionaryObject(COSName.BYTERANGE);
		int a1 = ((COSInteger) byterange.getObject(0)).intValue();
		int a2 = ((COSInteger) byterange.getObject(1)).intValue();
		int b1 = ((COSInteger) byterange.getObject(2)).intValue();
		int b2 = ((COSInteger) byterange.getObject(3)).intValue();
		return new int[] { a1, a2, b1, b2 };
	}

	/**
	 * The field's V entry is the signature dictionary; obterCamposAssinados keeps only fields
	 * where V is a dictionary.
	 */
	private static COSDictionary obterDicionarioAssinatura(COSArray camposAssinados, int indice) {
		COSDictionary assinatura = (COSDictionary) camposAssinados.getObject(indice);
		return (COSDictionary) assinatura.getDictionaryObject(COSName.V);
	}

	/**
	 * Removes duplicate field references by object number and keeps the first occurrence of each
	 * signed signature field in its original order. Every entry must be an indirect object.
	 */
	private static COSArray obterCamposAssinados(PDDocument documento) {
		// Walks trailer, Root, AcroForm and Fields; a document without these entries fails with an
		// exception here.
		COSDictionary rootDictionary = (COSDictionary) documento.getDocument().getTrailer().getDictionaryObject(COSName.ROOT);
		COSDictionary acroForm = (COSDictionary) rootDictionary.getDictionaryObject(COSName.ACRO_FORM);
		COSArray campos = (COSArray) acroForm.getDictionaryObject(COSName.FIELDS);
		List<Long> identificadores = new ArrayList<>();
		COSArray camposAssinados = new COSArray();
		for (int i = 0; i < campos.size(); i++) {
			COSDictionary campo = (COSDictionary) campos.getObject(i);
			if (!identificadores.contains(((COSObject) campos.get(i)).getObjectNumber()) && COSName.SIG.equals(campo.getDictionaryObject(COSName.FT))
					&& (campo.getDictionaryObject(COSName.V) instanceof COSDictionary)) {
				identificadores.add(((COSObject) campos.get(i)).getObjectNumber());
				camposAssinados.add(campos.get(i));
			}
		}
		return camposAssinados;
	}

	/**
	 * Digests the two signed ranges with the BouncyCastle provider, reading at most 8192 bytes per
	 * chunk. The second skip is counted from the end of the first range, e.g. ByteRange [0, 1000,
	 * 9000, 500] skips 0, reads 1000, skips 8000 and reads 500. A skip that falls short leaves
	 * that range out of the digest.
	 */
	private static byte[] calcularHashAssinado(InputStream anexo, String algoritmo, int[] identacao)
			throws NoSuchAlgorithmException, NoSuchProviderException, IOException {

		MessageDigest messageDigest = MessageDigest.getInstance(algoritmo, BouncyCastleProvider.PROVIDER_NAME);

		// Faz a leitura do conteudo abaixo da assinatura
		int totalRestante = identacao[1];
		int totalLer = Math.min(8192, totalRestante);
		byte[] byteBuffer = new byte[totalLer];
		long pulou = IOUtils.skip(anexo, identacao[0]);
		if (pulou == identacao[0]) {
			while (totalRestante != 0) {
				int bytesLidos = IOUtils.read(anexo, byteBuffer, 0, totalLer);
				messageDigest.update(byteBuffer, 0, bytesLidos);
				totalRestante = calcularRestante(totalRestante, totalLer, bytesLidos);
				totalLer = Math.min(8192, totalRestante);
				byteBuffer = new byte[totalLer];
			}
		}

		// Faz a leitura do conteudo acima da assinatura
		totalRestante = identacao[3];
		totalLer = Math.min(8192, totalRestante);
		byteBuffer = new byte[totalLer];

		long pularCaracteres = ((long) identacao[2] - identacao[1]);
		pulou = IOUtils.skip(anexo, pularCaracteres);
		if (pulou == pularCaracteres) {
			while (totalRestante != 0) {
				int bytesLidos = IOUtils.read(anexo, byteBuffer, 0, totalLer);
				messageDigest.update(byteBuffer, 0, bytesLidos);
				totalRestante = calcularRestante(totalRestante, totalLer, bytesLidos);
				totalLer = Math.min(8192, totalRestante);
				byteBuffer = new byte[totalLer];
			}
		}

		return messageDigest.digest();
	}

	/**
	 * A short read ends the range; otherwise the count drops by the bytes read, e.g. 10000
	 * remaining and 8192 read leaves 1808 for the next chunk.
	 */
	private static int calcularRestante(int totalRestante, int totalLer, int bytesLidos) {
		if (bytesLidos < totalLer) {
			totalRestante = 0;
		} else {
			totalRestante -= bytesLidos;
		}
		return totalRestante;
	}

	/**
	 * Silences commons-logging, registers BouncyCastle if absent (calcularHashAssinado asks for it
	 * by name) and builds the document-timestamp policy, leaving it null on failure.
	 */
	private void inicializarProvedores() {
		System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}

		try {
			politicaCarimboDocumento = new PoliticaAssinaturaCarimboDocumento();
		} catch (ExcecaoPoliticaAssinatura e1) {
			return;
		}
	}

	/**
	 * Adds or renews the signature timestamp of every signature except RFC 3161 document
	 * timestamps and returns the patched copy; any failure is wrapped in one PDF error.
	 */
	private InputStream adicionarCarimbosAssinatura(InputStream arquivo) throws ExcecaoPDF {
		try {
			FileHandlerOutputStream saida = new FileHandlerOutputStream(0, "bry-pdf-", ".tmp");
			PDDocument documento = carregarDocumento(arquivo, saida);
			try {
			COSArray camposAssinados = obterCamposAssinados(documento);
			int qtdAssinaturas = documento.getSignatureDictionaries().size();

			for (int i = 0; i < qtdAssinaturas; i++) {
				COSDictionary assinatura = obterDicionarioAssinatura(camposAssinados, i);
				if (!"ETSI.RFC3161".equals(assinatura.getNameAsString(COSName.SUB_FILTER))) {
					adicionarCarimboAssinatura(assinatura, saida);
				}
			}
			return saida.getInputStream();
			} finally {
				documento.close();
			}
		} catch (Exception e) {
			throw new ExcecaoPDF("excecao.signer.pdf.completar", e);
		}
	}

	private void adicionarCarimboAssinatura(COSDictionary assinatura, FileHandlerOutputStream saida) throws ExcecaoCMS, ExcecaoPDF {

		byte[] primeiraBufferAssinatura = ((COSString) assinatura.getDictionaryObject(COSName.CONTENTS)).getBytes();
		int[] identacao = obterByteRange(assinatura);
		DadosCMS dadosCms = new DadosCMS(new ByteArrayInputStream(primeiraBufferAssinatura), true);
		AssinaturaCMS assinaturaLpa = dadosCms.signerInfos.get(0);

		Date applicationTime = new Date();
		// A timestamp is written when the current one is missing or unusable, or, when
		// substituirCarimbo is set, also over a valid one.
		if (precisaNovoCarimbo(assinaturaLpa)) {
			PdfSigner.writeSignatureAt(X509Util.toHexString(new byte[primeiraBufferAssinatura.length]).getBytes(), identacao[1], saida.getFile());
			gerarCarimboAssinatura(saida, identacao, dadosCms, assinaturaLpa);
		} else if (substituirCarimbo) {
			PdfSigner.writeSignatureAt(X509Util.toHexString(new byte[primeiraBufferAssinatura.length]).getBytes(), identacao[1], saida.getFile());
			gerarCarimboAssinatura(saida, identacao, dadosCms, assinaturaLpa);
		}
	}

	/**
	 * Follows Perms, DocMDP, Reference[0] and TransformParams to the P permission value, accepting
	 * a direct or indirect reference entry; any missing step returns 0.
	 */
	private static int obterPermissaoDocMdp(PDDocument documento) {
		COSDictionary catDic = (COSDictionary) documento.getDocumentCatalog().getCOSObject().getDictionaryObject("Perms");
		if (catDic == null) {
			return 0;
		}
		catDic = (COSDictionary) catDic.getDictionaryObject("DocMDP");
		if (catDic == null) {
			return 0;
		}
		COSArray arr = (COSArray) catDic.getDictionaryObject("Reference");
		if (arr != null && arr.size() > 0) {
			if (arr.get(0) instanceof COSObject) {
				catDic = (COSDictionary) ((COSObject) arr.get(0)).getDictionaryObject(COSName.getPDFName("TransformParams"));
			} else {
				COSDictionary ref = (COSDictionary) arr.get(0);
				if (ref == null) {
					return 0;
				}
				catDic = (COSDictionary) ref.getDictionaryObject("TransformParams");
			}
			if (catDic == null) {
				return 0;
			}
			COSInteger i = (COSInteger) catDic.getDictionaryObject("P");
			if (i == null) {
				return 0;
			}
			return i.intValue();
		} else {
			return 0;
		}
	}

}
