/*
 * Verifies every signature field of a PDF and returns one status per field, covering CMS/PAdES,
 * PKCS#7-SHA1 and raw RSA signatures as well as document time stamps. verificarAssinatura opens
 * the document with PDFBox and collects the signature fields from the AcroForm. It then reads the
 * DSS and VRI dictionaries and builds certificate, CRL, OCSP and LPA validators over them. Fields
 * are processed from last to first, dispatched by SubFilter, and each result is inserted at the
 * front of statusVerificacao. Across fields the instance shares the byte ranges being hashed, the
 * reference dates and dataCarimboAssinatura, which carries a validated document time stamp's date
 * back to signatures in earlier fields. Configuration setters forward to both the superclass and
 * verificadorBase.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaAvancado;
import br.com.seldetra.comuns.status.StatusAssinaturaPAdES;
import br.com.seldetra.comuns.status.StatusAssinaturaPDF;
import br.com.seldetra.comuns.status.StatusAssinaturaSimples;
import br.com.seldetra.comuns.status.StatusCarimbo;
import br.com.seldetra.comuns.status.StatusCarimboDocumentoPDF;
import br.com.seldetra.comuns.status.StatusVerificacao;
import br.com.seldetra.comuns.status.base.ChaveDescricao;
import br.com.seldetra.comuns.status.base.StatusAbstract;
import br.com.seldetra.comuns.status.enums.PadraoAssinaturaEnum;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.comuns.status.enums.TipoDataReferenciaEnum;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.lpa.GerenciadorLPA;
import br.com.seldetra.signer.base.lpa.InformacoesPolitica;
import br.com.seldetra.signer.base.lpa.LPA;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.base.verificacao.atributos.VerificacaoCadeia;
import br.com.seldetra.signer.base.verificacao.framework.VerificadorFrameworkAbstract;
import br.com.seldetra.signer.pades.politica.PoliticaAssinaturaPAdES;
import br.com.seldetra.signer.pades.politica.PoliticaAssinaturaPAdESVerificacao;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.CampoAssinaturaPDF;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.x509.cadeia.GerenciadorCadeiaCertificacao;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.cache.CacheX509CertificadoEmMemoria;
import br.com.seldetra.x509.lcr.BaixadorDeLCR;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.cache.CacheX509LCREmMemoria;
import br.com.seldetra.x509.ocsp.RespostaOCSPBasica;
import br.com.seldetra.x509.ocsp.cache.CacheRespostaOCSPEmMemoria;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.util.AlgoritmoAssinatura;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.verificador.cadeia.VerificadorCadeia;
import br.com.seldetra.x509.verificador.carimbo.VerificadorCarimbo;
import br.com.seldetra.x509.verificador.ocsp.VerificadorOCSP;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.io.RandomAccessFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.DigestInfo;

public final class VerificadorAssinaturaPDF extends VerificadorFrameworkAbstract {
	/**
	 * Policy passed to the certificate, CRL and OCSP validators for adbe.x509.rsa_sha1 fields. It
	 * is built in inicializar and stays null if that construction throws.
	 */
	private PoliticaAssinaturaPDF politicaPadraoVerificacao;
	/**
	 * Performs the CMS-level checks for the signature contents. inicializar turns its chain
	 * verification off, so chains are verified by this class through verificarCadeiaCertificados
	 * instead.
	 */
	private final VerificadorAssinaturaBasico verificadorBase = new VerificadorAssinaturaBasico();
	/**
	 * VRI dictionary of the current document's DSS, looked up per field by chaveVri. It is null
	 * when the document has no DSS or the DSS has no VRI entry.
	 */
	private COSDictionary dicionarioVRI;
	/**
	 * ByteRange of the field being processed, read by calcularHash as offset, length, offset,
	 * length. processarAssinatura reassigns it before any branch hashes, so a hash always covers
	 * the current field.
	 */
	private int[] intervalosBytes;
	/**
	 * Date of the last document time stamp that ended VALIDO or VALIDO_COM_ALERTA. Fields are
	 * processed from last to first, so a time stamp in a later field is seen before signatures in
	 * earlier fields. Those signatures then use this date as their certified reference date.
	 */
	private Date dataCarimboAssinatura;
	/**
	 * Settings applied to the validators while verifying ETSI.RFC3161 document time stamps.
	 */
	private ArtefatoCarimboDSS politicaCarimbo;
	/**
	 * The six validators below are rebuilt per document over its DSS in inicializarRepositorios.
	 * They hold results such as chains, CRLs and OCSP responses between calls within one field.
	 */
	private CertificateChainValidator repositorioCertificados;
	private CrlVerifier repositorioLCR;
	private OcspResponseValidator repositorioOCSP;
	private LpaArtifactValidator validadorLPAArtefato;
	private LpaSignatureValidator validadorLPAAssinatura;
	private SignaturePolicyValidator validadorLPAPolitica;
	/**
	 * Temporary file and its random-access handle, created in abrirDocumentoPdf and closed and
	 * deleted in fecharDocumento or in that method's failure path.
	 */
	private RandomAccessFile arquivoTemporarioAcesso;
	private File arquivoTemporario;

	/**
	 * Each constructor runs inicializar after super, so every instance starts with the same
	 * defaults: logging silenced, base chain checks off, and default policies and LPA loaded when
	 * they can be.
	 */
	public VerificadorAssinaturaPDF() {
		super();
		inicializar();
	}
	
	public VerificadorAssinaturaPDF(EstrategiaDeCacheAbstract<String, X509Certificado> repositorioCertificados,
			EstrategiaDeCacheAbstract<String, X509LCR> repositorioLCR) {
		super(repositorioCertificados, repositorioLCR);
		inicializar();
	}
	
	public VerificadorAssinaturaPDF(GerenciadorCadeiaCertificacao gerenciadorDeCadeiaELCR, EstrategiaDeCacheAbstract<String, X509LCR> repositorioLCR) {
		super(gerenciadorDeCadeiaELCR, repositorioLCR);
		inicializar();
	}

	/**
	 * Each override below hands the same value to the superclass and to verificadorBase. This
	 * keeps the two verifiers configured alike; a setter that updated only one side would let the
	 * CMS checks and the chain checks use different trust settings.
	 */
	@Override
	public final void setACsNaoConfiaveis(List<X509Certificado> acsNaoConfiaveis) {
		super.setACsNaoConfiaveis(acsNaoConfiaveis);
		verificadorBase.setACsNaoConfiaveis(acsNaoConfiaveis);
	}
	
	@Override
	public final void setACsNaoConfiaveis(String[] caminhosParaCAsNaoConfiaveis) {
		super.setACsNaoConfiaveis(caminhosParaCAsNaoConfiaveis);
		verificadorBase.setACsNaoConfiaveis(caminhosParaCAsNaoConfiaveis);
	}

	/**
	 * Define o baixador de lcr a ser utilizado na verificação da cadeia.
	 * 
	 * @param baixador
	 */
	@Override
	public final void setBaixador(BaixadorDeLCR baixador) {
		// The same CRL downloader is used both here and inside verificadorBase.
		super.setBaixador(baixador);
		verificadorBase.setBaixador(baixador);
	}

	@Override
	public final void setConfiaveis(List<X509Certificado> confiaveis) {
		super.setConfiaveis(confiaveis);
		verificadorBase.setConfiaveis(confiaveis);
	}

	@Override
	public final void setConfiaveis(String[] caminhosParaCertificadosConfiaveis) {
		super.setConfiaveis(caminhosParaCertificadosConfiaveis);
		verificadorBase.setConfiaveis(caminhosParaCertificadosConfiaveis);
	}
	
	@Override
	public final void setACsConfiaveis(String[] caminhosParaCAsConfiaveis) {
		super.setACsConfiaveis(caminhosParaCAsConfiaveis);
		verificadorBase.setACsConfiaveis(caminhosParaCAsConfiaveis);
	}

	@Override
	public final void setLPA(LPA lpa) {
		super.setLPA(lpa);
		verificadorBase.setLPA(lpa);
	}

	@Override
	public final void setModoICPBrasil(boolean modoICPBrasil) {
		super.setModoICPBrasil(modoICPBrasil);
		verificadorBase.setModoICPBrasil(modoICPBrasil);
	}

	@Override
	public final void setObterCadeiaOnline(boolean obterCadeiaOnline) {
		super.setObterCadeiaOnline(obterCadeiaOnline);
		verificadorBase.setObterCadeiaOnline(obterCadeiaOnline);
	}

	@Override
	public final void setObterLCROnline(boolean obterLCROnline) {
		super.setObterLCROnline(obterLCROnline);
		verificadorBase.setObterLCROnline(obterLCROnline);
	}

	@Override
	public final void setRepositorio(IRepositorio repositorio) {
		super.setRepositorio(repositorio);
		verificadorBase.setRepositorio(repositorio);
	}

	/**
	 * Define a política padrão de verificação.
	 * 
	 * @param politicaPadrao
	 *            Não pode ser nula
	 * @throws ExcecaoPDF
	 */
	@Override
	public final void setPoliticaAssinaturaPadrao(InputStream politicaPadrao) throws ExcecaoPDF {
		// The stream can be read only once, so it is buffered into a byte array. The same bytes
		// then feed the parser for politicaAssinaturaPBAD and a fresh ByteArrayInputStream for
		// verificadorBase. Any failure, including a parse error, is rethrown as ExcecaoPDF with a
		// message key.
		try {
			byte[] bytesPolitica = IOUtils.toByteArray(politicaPadrao);
			this.politicaAssinaturaPBAD = new PoliticaAssinaturaCadesParser(bytesPolitica);
			verificadorBase.setPoliticaAssinaturaPadrao(new ByteArrayInputStream(bytesPolitica));
		} catch (Exception e) {
			throw new ExcecaoPDF("excecao.signer.pades.configurar.politica.assinatura.padrao", e);
		}
	}

	/**
	 * Verifica assinaturas pdf.
	 * 
	 * @param entradaPDF
	 *            FileHandler com o pdf que possui as assinaturas a serem
	 *            verificadas.
	 * 
	 * @return Status de verificacao da Verificação
	 */
	@Override
	public final StatusVerificacao verificarAssinatura(FileHandlerOutputStream entradaPDF) {
		// Public entry point; all the work happens in verificarAssinaturas.
		return this.verificarAssinaturas(entradaPDF);
	}
	
	private StatusVerificacao verificarAssinaturas(FileHandlerOutputStream entradaPDF) {
		// A new result object is created for each call, and statusVerificacao is then written to
		// by every branch below.
		statusVerificacao = new StatusVerificacao(PadraoAssinaturaEnum.PDF);
		PDDocument documento;
		try {
			// On failure abrirDocumentoPdf has already replaced statusVerificacao with a single
			// error entry through definirStatusErroDocumento. Returning the field therefore
			// returns that entry.
			documento = abrirDocumentoPdf(entradaPDF);
		} catch(ExcecaoPDF e) {
			return statusVerificacao;
		}
		List<CampoAssinaturaPDF> listaCamposDeAssinatura;
		// With no signature fields the result is one synthetic INVALIDO entry. The document is
		// closed here because the finally block below is not reached on this path.
		if((listaCamposDeAssinatura=obterCamposAssinatura(documento)).isEmpty()) {
			definirStatusErroDocumento("erro.estrutura.assinatura.ausente", StatusVerificacaoEnum.INVALIDO);
			fecharDocumento(documento);
			return statusVerificacao;
		}
		try {
			// obterDSS returns null when the catalog has no DSS. The validators are then built
			// over null, and obterVRI also gives null.
			COSDictionary dicionarioDSS = obterDSS(documento);
			inicializarRepositorios(dicionarioDSS);
			dicionarioVRI = obterVRI(dicionarioDSS);
			int numeroPaginas = documento.getNumberOfPages();
			// The page count is fetched once here and copied into every signature status.
			processarAssinaturas(entradaPDF, listaCamposDeAssinatura, numeroPaginas);		
		} finally {
			// The document and the temporary file are released even when processing throws.
			fecharDocumento(documento);
		}
		return statusVerificacao;
	}

	private void fecharDocumento(PDDocument documento) {
		// Any exception ends the cleanup without a trace, and the remaining steps are skipped.
		// This keeps a close failure from replacing the verification result.
		try {
			documento.close();
			arquivoTemporarioAcesso.close();
			// If the delete fails, for example because the file is still held, the file is
			// scheduled for removal at JVM exit.
			if(!arquivoTemporario.delete()) {
				arquivoTemporario.deleteOnExit();
			}
		} catch (Exception e) {}
	}

	private void processarAssinaturas(FileHandlerOutputStream entradaPDF, List<CampoAssinaturaPDF> listaCamposDeAssinatura, int numeroPaginas) {
		CampoAssinaturaPDF campoDeAssinatura;
		int indiceUltimaRev;
		// Fields are walked from last to first, and each handler inserts its status at index 0, so
		// the final list is in field order. With fields A, B and C, C is added first, then B goes
		// in front of it, then A: the result is [A, B, C]. A document time stamp in C is therefore
		// verified before A and B use its date.
		for (int indice = listaCamposDeAssinatura.size() - 1; indice >= 0; indice--) {
			campoDeAssinatura = listaCamposDeAssinatura.get(indice);
			// The index is reported as the revision, as index plus one.
			indiceUltimaRev = indice;
			processarAssinatura(entradaPDF, campoDeAssinatura, indiceUltimaRev, numeroPaginas);
		}
	}

	private void processarAssinatura(FileHandlerOutputStream entradaPDF, CampoAssinaturaPDF campoDeAssinatura, int indiceUltimaRev, 
			int numeroPaginas) {
		// The reference dates are reset so that dates from the previous field do not leak into
		// this one.
		dataDeReferencia = null;
		dataCertificada = null;
		String subFiltroAssinatura = campoDeAssinatura.subFiltro;
		FileHandlerOutputStream assinatura = campoDeAssinatura.conteudo;
		// The VRI entry for this field, or null when there is no VRI or no entry for its key.
		COSDictionary dicionarioAssinatura = dicionarioVRI != null ? (COSDictionary) dicionarioVRI.getDictionaryObject(campoDeAssinatura.chaveVri) : null;
		StatusAssinaturaPDF assinaturaPDF;
		// This must happen before dispatch, since every branch hashes the document through
		// calcularHash.
		intervalosBytes = campoDeAssinatura.intervalos;
		// PBAD.PAdES, ETSI.CAdES.detached and adbe.pkcs7.detached share one path. The policy and
		// status types are then chosen inside it by SubFilter.
		if ("PBAD.PAdES".equals(subFiltroAssinatura) || "ETSI.CAdES.detached".equals(subFiltroAssinatura) || "adbe.pkcs7.detached".equals(subFiltroAssinatura)) {
			processarAssinaturaPadrao(entradaPDF, indiceUltimaRev, numeroPaginas, assinatura, campoDeAssinatura, dicionarioAssinatura);			
		} else if ("adbe.pkcs7.sha1".equals(subFiltroAssinatura)) {
			processarAssinaturaPkcs7(entradaPDF, indiceUltimaRev, numeroPaginas, assinatura, campoDeAssinatura, dicionarioAssinatura);			
		} else if ("adbe.x509.rsa_sha1".equals(subFiltroAssinatura)) {
			// For adbe.x509.rsa_sha1 the raw contents are handed over as bytes, and
			// decifrarDigestInfo reads them as a DER OCTET STRING holding the RSA signature.
			byte[] hashRsa = assinatura.getData();
			processarAssinaturaRsa(entradaPDF, indiceUltimaRev, numeroPaginas, hashRsa, campoDeAssinatura);			
		} else if ("ETSI.RFC3161".equals(subFiltroAssinatura)) {			
			processarCarimboDocumento(entradaPDF, indiceUltimaRev, assinatura, campoDeAssinatura, dicionarioAssinatura); 
		} else {
			// An unknown SubFilter still produces an entry. It starts as VALIDO, and setStatus
			// lowers it to INVALIDO with an absent-chain status attached.
			assinaturaPDF = new StatusAssinaturaPDF(StatusVerificacaoEnum.VALIDO);
			setStatus("erro.formato.nao.suportado", assinaturaPDF, null, StatusVerificacaoEnum.INVALIDO, "");
			setStatusCadeiaAusente(assinaturaPDF, "erro.cadeia.invalida.ausente.estrutura", true);
			statusVerificacao.getStatusAssinaturas().add(0, assinaturaPDF);
		}
		// The contents handler is released after every branch. It can be null when the field had
		// no contents.
		if (assinatura != null)
			assinatura.closeQuietly();
	}

	private void processarCarimboDocumento(FileHandlerOutputStream entradaPDF, int indiceUltimaRev, FileHandlerOutputStream assinatura,
			CampoAssinaturaPDF campoDeAssinatura, COSDictionary dicionarioAssinatura) {
		// The status starts VALIDO, and each failed check below lowers it through setStatus.
		StatusCarimboDocumentoPDF carimboDocumento = new StatusCarimboDocumentoPDF(StatusVerificacaoEnum.VALIDO);
		carimboDocumento.setPadraoAssinatura(PadraoAssinaturaEnum.PDF);
		carimboDocumento.setFiltro(campoDeAssinatura.filtro);
		carimboDocumento.setSubFiltro(campoDeAssinatura.subFiltro);
		carimboDocumento.setRevisao(indiceUltimaRev + 1);
		// The validators take the document time stamp settings before any chain or revocation
		// lookup.
		atualizarRepositorios(politicaCarimbo);
		boolean carimboComDataVinculada = dataCarimboAssinatura != null;
		try {
			Carimbo carimbo = new Carimbo(assinatura.getInputStream());
			assinatura.close();
			carimboDocumento.setCarimbo(carimbo);
			verificarCarimbo(entradaPDF, carimboDocumento, carimbo);		

			VerificadorCarimbo verificadorCarimbo = new VerificadorCarimbo();
			// A status whose position in StatusVerificacaoEnum comes after VALIDO_COM_ALERTA
			// counts as a failed integrity check.
			if (verificadorCarimbo.verificarIntegridadeCarimbo(carimbo).getStatusVerificacao().ordinal() > StatusVerificacaoEnum.VALIDO_COM_ALERTA.ordinal()) {
				setStatus("erro.carimbo.assinatura.invalida.nao.integra", carimboDocumento, null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
			}
			carimboDocumento.setAlgoritmoAssinatura(carimbo.getAlgAssinatura());
			carimboDocumento.setAlgoritmoHash(carimbo.getAlgHash());
			X509Certificado certificadoCarimbo = carimbo.getCertificado();
			// The reference date is chosen in three cases. A later document time stamp gives a
			// CERTIFICADA date. Otherwise, if this token is still VALIDO, its own time is used as
			// DECLARADA, with an info message when the TSA certificate has already expired.
			// Otherwise the current time is used as ATUAL.
			if (carimboComDataVinculada) {
				dataDeReferencia = dataCarimboAssinatura;
				dataCertificada = dataCarimboAssinatura;
				carimboDocumento.setDataReferenciaVerificacao(dataCarimboAssinatura);
				carimboDocumento.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.CERTIFICADA);
			} else if (carimboDocumento.getStatusVerificacao() == StatusVerificacaoEnum.VALIDO) {
				if(certificadoCarimbo!=null) {
					if (certificadoCarimbo.getDataTermino().before(new Date())) {
						setStatus("info.carimbo.expirado", carimboDocumento, null, null);
					}
				}
				dataDeReferencia = carimbo.getDataCarimbo();
				dataCertificada = carimbo.getDataCarimbo();
				carimboDocumento.setDataReferenciaVerificacao(dataDeReferencia);
				carimboDocumento.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.DECLARADA);
			} else {
				dataDeReferencia = new Date();
				carimboDocumento.setDataReferenciaVerificacao(dataDeReferencia);
				carimboDocumento.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.ATUAL);
			}
			// This call builds a new verificadorCadeia for the TSA certificate, and the call below
			// then runs it with no policy.
			verificarCadeiaCertificados(dicionarioAssinatura,carimboDocumento, certificadoCarimbo);
			if(certificadoCarimbo!=null) {
				verificadorCadeia.verificarCadeia(certificadoCarimbo,null);
			} else {
				setStatusCadeiaAusente(carimboDocumento, "erro.cadeia.invalida.certificado.ausente", false);
			}

			// Only a valid or alerted time stamp passes its date on to signatures in earlier
			// fields.
			if ((carimboDocumento.getStatusVerificacao() == StatusVerificacaoEnum.VALIDO) || (carimboDocumento.getStatusVerificacao() == StatusVerificacaoEnum.VALIDO_COM_ALERTA)) {
				dataCarimboAssinatura = carimbo.getDataCarimbo();
				carimboDocumento.setDataInstanteAssinatura(dataCarimboAssinatura);
			}
			statusVerificacao.getStatusAssinaturas().add(0, carimboDocumento);
		} catch (Exception e) {
			setStatus("erro.carimbo.estrutura", carimboDocumento, e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
			setStatusCadeiaAusente(carimboDocumento, "erro.cadeia.invalida.ausente.estrutura", true);
			statusVerificacao.getStatusAssinaturas().add(0, carimboDocumento);
		}
	}

	private void verificarCarimbo(FileHandlerOutputStream entradaPDF, StatusCarimboDocumentoPDF assinaturaCarimbo, Carimbo carimbo) {
		try {
			byte[] hashDocumento;
			// A new stream is opened so that calcularHash starts at offset zero. It hashes the
			// ByteRange with the algorithm named in the token's TSTInfo.
			try (InputStream entradaDocumento = entradaPDF.getInputStream()) {
				hashDocumento = calcularHash(entradaDocumento, carimbo.getTSTInfo().getAlgoritmoHash().toString());
			}
			byte[] statusHashDocumento = carimbo.getTSTInfo().getHash();
			// A mismatch means the signed byte ranges differ from what the TSA stamped.
			if (!Arrays.equals(statusHashDocumento, hashDocumento)) {
				setStatus("erro.carimbo.hash.assinatura.diferente", assinaturaCarimbo, null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
			}
			// The hash recorded is the one from the token, not the one just computed.
			assinaturaCarimbo.setHashDocumentoOriginal(statusHashDocumento);
		} catch (NoSuchAlgorithmException e) {
			setStatus("erro.carimbo.assinatura.invalida.parametro.verificacao.algoritmo", assinaturaCarimbo, e, StatusVerificacaoEnum.INVALIDO);
		} catch (NoSuchProviderException e) {
			setStatus("erro.carimbo.assinatura.invalida.parametro.verificacao.provider", assinaturaCarimbo, e, StatusVerificacaoEnum.INVALIDO);
		} catch (IOException e) {
			setStatus("erro.carimbo.calcular.hash.conteudo", assinaturaCarimbo, e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
		}
		// The token's own signature integrity is checked apart from the document hash. Either
		// failure sets INVALIDO_NAO_INTEGRO.
		if (new VerificadorCarimbo().verificarIntegridadeCarimbo(carimbo).getStatusVerificacao().ordinal() > StatusVerificacaoEnum.VALIDO_COM_ALERTA.ordinal()) {
			setStatus("erro.carimbo.assinatura.invalida.nao.integra", assinaturaCarimbo, null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
		}
		assinaturaCarimbo.setAlgoritmoAssinatura(carimbo.getAlgAssinatura());
		assinaturaCarimbo.setAlgoritmoHash(carimbo.getAlgHash());
	}

	private void processarAssinaturaRsa(FileHandlerOutputStream entradaPDF, int indiceUltimaRev, int numeroPaginas, byte[] hashRsa,
			CampoAssinaturaPDF campoDeAssinatura) {
		// Raw RSA fields have no policy of their own, so the default PDF policy configures the
		// validators.
		atualizarRepositorios(this.politicaPadraoVerificacao);
		StatusAssinaturaSimples simples = new StatusAssinaturaSimples(StatusVerificacaoEnum.VALIDO);
		X509Certificado certificado = obterCertificadoSignatario(campoDeAssinatura, simples);
		DigestInfo digestInfo;
		if (certificado != null) {
			// decifrarDigestInfo returns null after recording its own error. In that case the hash
			// comparison is skipped, because there is no digest to compare.
			if ((digestInfo = decifrarDigestInfo(hashRsa, simples, certificado)) != null) {
				verificarHashRsa(entradaPDF, simples, digestInfo);
			}
		} else {
			setStatusCadeiaAusente(simples, "erro.cadeia.invalida.certificado.ausente", false);
		}
		// The simple status is wrapped in a PDF status. copiarDadosAssinatura then derives the
		// final state from the merged error and alert lists.
		StatusAssinaturaPDF assinaturaRSA = new StatusAssinaturaPDF(StatusVerificacaoEnum.VALIDO);
		assinaturaRSA.setPadraoAssinatura(PadraoAssinaturaEnum.PDF);
		copiarDadosAssinatura(assinaturaRSA, simples, campoDeAssinatura, indiceUltimaRev, numeroPaginas);
		// true means no signature time stamp. This SubFilter carries none, so the reference date
		// comes from a document time stamp, the field's signing time, or now.
		definirDataReferencia(assinaturaRSA, true);
		if (certificado != null) {
			// When chain checks are on, the verifier gets in-memory caches over the chain and CRLs
			// that obterCertificadoSignatario gathered. The shared lists are then cleared so the
			// next field starts empty. Fetching certificates by AIA is turned off.
			if (contextoVerificacao.isVerificarCadeia()) {
				List<X509Certificado> repO = repositorioCertificados.certificateChain;
				List<X509LCR> repositorioLCRLista = this.repositorioLCR.lcrs;
				verificadorCadeia = new VerificacaoCadeia(assinaturaRSA, contextoVerificacao);
				VerificadorCadeia verificador = new VerificadorCadeia(new CacheX509LCREmMemoria(repositorioLCRLista), new CacheX509CertificadoEmMemoria(repO));
				verificador.setACsNaoConfiaveis(contextoVerificacao.getAcNaoConfiaveis());
				verificador.setConfiaveis(contextoVerificacao.getConfiaveis());
				verificador.setACsConfiaveis(contextoVerificacao.getACsConfiaveis());
				verificador.setValidarRevogacao(contextoVerificacao.isVerificarRevogacao());
				verificador.setObterCertificadosPorAIA(false);
				repositorioLCRLista.clear();
				repO.clear();
				verificadorCadeia.setVerificador(verificador);
			}
			// obterPoliticaAssinatura with a null SubFilter yields a fresh PoliticaAssinaturaPDF.
			verificadorCadeia.verificarCadeia(certificado, obterPoliticaAssinatura(assinaturaRSA, null));
		}
		statusVerificacao.getStatusAssinaturas().add(0, assinaturaRSA);
	}

	private X509Certificado obterCertificadoSignatario(CampoAssinaturaPDF campoDeAssinatura, StatusAssinaturaSimples simples) {
		List<X509Certificado> repO;
		try {
			// The signer certificate and chain come from the field's parsed contents.
			X509Certificado certificado = campoDeAssinatura.certificado;
			repO = campoDeAssinatura.certificadosCadeia;
			if (certificado == null) {
				setStatusCadeiaAusente(simples, "erro.cadeia.invalida.certificado.ausente", false);
			} else {
				if (contextoVerificacao.isVerificarCadeia()) {
					// With no chain embedded in the contents, repositorioCertificados builds one,
					// from DSS material or the chain manager. That chain, together with the
					// signer, is passed on to the CRL validator.
					if (repO.isEmpty()) {
						this.repositorioCertificados.signerCertificate = certificado;
						this.repositorioCertificados.verificar(simples, null);
						repO = this.repositorioCertificados.certificateChain;
					}
					this.repositorioLCR.certificados = repO;
					this.repositorioLCR.certificadoAssinante = certificado;
				}
			}
			return certificado;
		} catch (NullPointerException e) {
			setStatusCadeiaAusente(simples, "erro.cadeia.invalida.certificado.ausente", false);
		} catch(Exception e) {
			setStatusCadeiaAusente(simples, "erro.cadeia.invalida.ausente.estrutura", true);
		}
		return null;
	}

	private void verificarHashRsa(FileHandlerOutputStream entradaPDF, StatusAssinaturaSimples simples, DigestInfo digestInfo) {
		try {
			// The hash algorithm comes from the OID in the decrypted DigestInfo. An OID that
			// AlgoritmoHash cannot map would throw here, outside the caught exception types.
			AlgoritmoHash algoritmoHash = AlgoritmoHash.getAlgoritmo(digestInfo.getAlgorithmId().getAlgorithm().getId());
			simples.setAlgoritmoHash(algoritmoHash);
			AlgoritmoAssinatura algoritmoAssinatura;
			// SHA256 and SHA512 map to their RSA signature algorithms. SHA1 and every other hash
			// fall to SHA1 with RSA.
			switch (algoritmoHash) {
			case SHA256: {
				algoritmoAssinatura = AlgoritmoAssinatura.SHA256_WITH_RSA_ENCRYPTION;
				break;
			}
			case SHA512: {
				algoritmoAssinatura = AlgoritmoAssinatura.SHA512_WITH_RSA_ENCRYPTION;
				break;
			}
			case SHA1:
			default: {
				algoritmoAssinatura = AlgoritmoAssinatura.SHA1_WITH_RSA_ENCRYPTION;
				break;
			}
			}
			simples.setAlgoritmoAssinatura(algoritmoAssinatura);
			byte[] hashDocumento;
			// A fresh stream keeps calcularHash positioned at offset zero.
			try (InputStream entradaDocumento = entradaPDF.getInputStream()) {
				hashDocumento = this.calcularHash(entradaDocumento, algoritmoHash.toString());
			}
			simples.setHashDocumentoOriginal(hashDocumento);

			// The signature holds for these bytes only if the digest recovered with the public key
			// equals the hash of the ByteRange.
			if (!Arrays.equals(hashDocumento, digestInfo.getDigest())) {
				setStatus("erro.assinatura.invalida.nao.integra", simples, null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
			}
		} catch (NoSuchAlgorithmException e) {
			setStatus("erro.assinatura.invalida.parametro.verificacao.algoritmo", simples, e, StatusVerificacaoEnum.INVALIDO);
		} catch (NoSuchProviderException e) {
			setStatus("erro.assinatura.invalida.parametro.verificacao.provider", simples, e, StatusVerificacaoEnum.INVALIDO);
		} catch (IOException e) {
			setStatus("erro.assinatura.calcular.hash.documento", simples, e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
		}
	}

	/**
	 * Same mapping as in verificarHashRsa. For example SHA512 gives SHA512_WITH_RSA_ENCRYPTION,
	 * while SHA1 or any other value gives SHA1_WITH_RSA_ENCRYPTION.
	 */
	private static AlgoritmoAssinatura algoritmoAssinaturaDe(AlgoritmoHash algoritmoHash) {
		AlgoritmoAssinatura algoritmoAssinatura;
		switch (algoritmoHash) {
		case SHA256: {
			algoritmoAssinatura = AlgoritmoAssinatura.SHA256_WITH_RSA_ENCRYPTION;
			break;
		}
		case SHA512: {
			algoritmoAssinatura = AlgoritmoAssinatura.SHA512_WITH_RSA_ENCRYPTION;
			break;
		}
		case SHA1:
		default: {
			algoritmoAssinatura = AlgoritmoAssinatura.SHA1_WITH_RSA_ENCRYPTION;
			break;
		}
		}
		return algoritmoAssinatura;
	}

	private DigestInfo decifrarDigestInfo(byte[] hashRsa, StatusAssinaturaSimples simples,
			X509Certificado certificado) {
		DigestInfo digestInfo = null;
		try {
			// The contents are a DER OCTET STRING whose octets are the RSA signature block.
			ASN1InputStream dsIn = new ASN1InputStream(new ByteArrayInputStream(hashRsa));
			// Decrypting with the signer's public key and PKCS#1 padding under the BC provider
			// recovers the DER DigestInfo that was signed.
			Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
			rsaCipher.init(Cipher.DECRYPT_MODE, certificado.getX509Certificate().getPublicKey());
			byte[] decifrado = rsaCipher.doFinal(((DEROctetString) dsIn.readObject()).getOctets());
			dsIn.close();
			dsIn = new ASN1InputStream(decifrado);
			// A payload that is not a SEQUENCE raises ClassCastException, which is reported as a
			// structural error.
			digestInfo = new DigestInfo((ASN1Sequence) dsIn.readObject());
			dsIn.close();
		} catch (InvalidKeyException e) {
			setStatus("erro.assinatura.invalida.parametro.verificacao.certificado", simples, e, StatusVerificacaoEnum.INVALIDO);
		} catch (NoSuchAlgorithmException e) {
			setStatus("erro.assinatura.invalida.parametro.verificacao.algoritmo", simples, e, StatusVerificacaoEnum.INVALIDO);
		} catch (NoSuchProviderException e) {
			setStatus("erro.assinatura.invalida.parametro.verificacao.provider", simples, e, StatusVerificacaoEnum.INVALIDO);
		} catch (NoSuchPaddingException e) {
			setStatus("erro.assinatura.invalida.parametro.verificacao.algoritmo", simples, e, StatusVerificacaoEnum.INVALIDO);
		} catch (IllegalBlockSizeException e) {
			setStatus("erro.assinatura.invalida.nao.integra", simples, e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
		} catch (BadPaddingException e) {
			setStatus("erro.assinatura.invalida.nao.integra", simples, e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
		} catch (IOException e) {
			setStatus("erro.assinatura.invalida.estrutura", simples, e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
		} catch (ClassCastException e) {
			setStatus("erro.assinatura.invalida.estrutura", simples, e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
		}
		return digestInfo;
	}

	private void processarAssinaturaPkcs7(FileHandlerOutputStream entradaPDF, int indiceUltimaRev, int numeroPaginas,
			FileHandlerOutputStream assinatura, CampoAssinaturaPDF campoDeAssinatura, COSDictionary dicionarioAssinatura) {
		// verificarPkcs7 does the CMS check and compares the embedded SHA-1 with the document's
		// byte ranges.
		StatusAssinaturaAbstract statusAssinatura = verificarPkcs7(entradaPDF, assinatura);
		StatusAssinaturaPDF assinaturaPKCS7 = new StatusAssinaturaPDF(StatusVerificacaoEnum.VALIDO);
		assinaturaPKCS7.setPadraoAssinatura(PadraoAssinaturaEnum.PDF);
		copiarDadosAssinatura(assinaturaPKCS7, statusAssinatura, campoDeAssinatura, indiceUltimaRev, numeroPaginas);
		// A null SubFilter yields the plain PDF policy, which then configures the validators.
		PoliticaAssinaturaPDF politica = obterPoliticaAssinatura(assinaturaPKCS7, null);
		atualizarRepositorios(politica);
		// Only when a signature time stamp exists is it verified. That step may set a certified
		// reference date before definirDataReferencia runs.
		boolean carimbosAusentes = assinaturaPKCS7.getStatusCarimbosAssinatura().isEmpty();
		if (!carimbosAusentes) {
			verificarCarimboAssinatura(assinaturaPKCS7, dicionarioAssinatura, politica);
		}
		definirDataReferencia(assinaturaPKCS7, carimbosAusentes);
		if (assinaturaPKCS7 instanceof StatusAssinaturaPAdES && ((StatusAssinaturaPAdES)assinaturaPKCS7).getStatusPoliticaAssinatura() != null) {
			verificarPoliticaAssinatura((StatusAssinaturaPAdES) assinaturaPKCS7);
		}
		// Builds verificadorCadeia for the signer. The chain is then run only when the signer
		// certificate is known.
		verificarCadeiaCertificados(dicionarioAssinatura, assinaturaPKCS7, assinaturaPKCS7.getCertificadoSignatario());
		X509Certificado certificado;
		if((certificado=assinaturaPKCS7.getCertificadoSignatario())!=null) {
			verificadorCadeia.verificarCadeia(certificado, politica);
		}
		statusVerificacao.getStatusAssinaturas().add(0, assinaturaPKCS7);
	}

	private void definirDataReferencia(StatusAssinaturaPDF assinaturaPAdES, boolean carimbosAusentes) {
		// A date is chosen only when there is no signature time stamp, or when the first one's
		// status lies past the second constant of StatusVerificacaoEnum. The order of preference
		// is the document time stamp date (CERTIFICADA), then the declared signing instant
		// (DECLARADA), then now (ATUAL). Otherwise the date set by verificarCarimboAssinatura
		// stands.
		if (carimbosAusentes || assinaturaPAdES.getStatusCarimbosAssinatura().get(0).getStatusVerificacao().ordinal() > 1) {
			if (dataCarimboAssinatura != null) {
				assinaturaPAdES.setDataReferenciaVerificacao(dataCarimboAssinatura);
				assinaturaPAdES.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.CERTIFICADA);
				setStatus("info.assinatura.carimbo.documento", assinaturaPAdES, null, null);
				dataDeReferencia = dataCarimboAssinatura;
				dataCertificada = dataCarimboAssinatura;
			} else if (assinaturaPAdES.getDataInstanteAssinatura() != null) {
				dataDeReferencia = assinaturaPAdES.getDataInstanteAssinatura();
				assinaturaPAdES.setDataReferenciaVerificacao(dataDeReferencia);
				assinaturaPAdES.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.DECLARADA);  
			} else {
				dataDeReferencia = new Date();
				assinaturaPAdES.setDataReferenciaVerificacao(dataDeReferencia);
				assinaturaPAdES.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.ATUAL);
			}
		}
		// This runs on every path. The chain manager then checks validity at whatever
		// dataDeReferencia now holds.
		gerenciadorDeCadeiaELCR.setDataDeVerificacao(dataDeReferencia);
	}

	private StatusAssinaturaAbstract verificarPkcs7(FileHandlerOutputStream entradaPDF,
			FileHandlerOutputStream assinatura) {
		StatusAssinaturaAbstract statusAssinatura;
		// Only the first status from the base verifier is used.
		statusAssinatura = verificadorBase.verificarAssinatura(assinatura).getStatusAssinaturas().get(0);
		int indexErroEstruturaAssinatura = statusAssinatura.getRetornoErros().getListaDeChaves().indexOf("erro.estrutura.assinatura");
		// The general structure error is moved to the front of the error list when present but not
		// already first, so that it leads the messages.
		if((indexErroEstruturaAssinatura!=0)&&(indexErroEstruturaAssinatura!=-1)) {
			ChaveDescricao chaveDescricao = statusAssinatura.getRetornoErros().getListaDeMensagens().remove(indexErroEstruturaAssinatura);
			statusAssinatura.getRetornoErros().getListaDeMensagens().add(0, chaveDescricao);
		}
		try {
			new CmsStreamUtils();
			InputStream entradaPDFBytes = assinatura.getInputStream();
			// The container is opened with its signed content. For adbe.pkcs7.sha1 that content is
			// expected to be the SHA-1 of the byte ranges, and it is stored as the original hash.
			ContainerCMS container = new ContainerCMS(entradaPDFBytes, false);
			InputStream documentoOriginal = null;
			if (container.hasSignedContent) {
				documentoOriginal = container.contentFile.getInputStream();
				container.closeFiles();
			}
			statusAssinatura.setHashDocumentoOriginal(IOUtils.toByteArray(documentoOriginal));
			entradaPDFBytes.close();
			
			// The comparison is skipped when the CMS check has already found the signature not
			// integral.
			if (statusAssinatura.getStatusVerificacao() != StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO) {
				InputStream entradaDocumento = entradaPDF.getInputStream();
				// SHA1 is fixed here because that is the digest this SubFilter embeds.
				byte[] hashDocumento = this.calcularHash(entradaDocumento, "SHA1");
				entradaDocumento.close();
				if (!Arrays.equals(hashDocumento, statusAssinatura.getHashDocumentoOriginal())) {
					statusAssinatura.setStatusVerificacao(StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
					statusAssinatura.getRetornoErros().addMensagem(new ChaveDescricao("erro.assinatura.invalida.nao.integra", "A assinatura não é válida e nem íntegra"));
				}
			}
		} catch (Exception e) {
			statusAssinatura.setStatusVerificacao(StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
			if (!statusAssinatura.getRetornoErros().getListaDeChaves().contains("erro.assinatura.invalida.nao.integra")) {
				statusAssinatura.getRetornoErros().addMensagem(new ChaveDescricao("erro.assinatura.invalida.nao.integra", "A assinatura não é válida e nem íntegra"));
			}
		}
		return statusAssinatura;
	}

	private void processarAssinaturaPadrao(FileHandlerOutputStream entradaPDF, int indiceUltimaRev, int numeroPaginas,
			FileHandlerOutputStream assinatura, CampoAssinaturaPDF campoDeAssinatura, COSDictionary dicionarioAssinatura) {
		String subFiltro = campoDeAssinatura.subFiltro;
		// adbe.pkcs7.detached is reported as a plain PDF signature. PBAD.PAdES and
		// ETSI.CAdES.detached get a PAdES status, which can carry a signature policy.
		StatusAssinaturaPDF assinaturaPDF = "adbe.pkcs7.detached".equals(subFiltro) ? new StatusAssinaturaPDF(StatusVerificacaoEnum.VALIDO) : new StatusAssinaturaPAdES(StatusVerificacaoEnum.VALIDO);
		assinaturaPDF.setPadraoAssinatura("adbe.pkcs7.detached".equals(subFiltro) ? PadraoAssinaturaEnum.PDF : PadraoAssinaturaEnum.PADES);
		StatusAssinaturaAbstract statusAssinatura;
		// LPA material is validated at the document time stamp date when one exists, otherwise
		// now. The LPA signature validator instead gets that date or null.
		Date dataRefLPA = dataCarimboAssinatura != null ? dataCarimboAssinatura : new Date();
	    validadorLPAArtefato.setVerificationDate(dataRefLPA);
		validadorLPAArtefato.verificar(assinaturaPDF, dicionarioAssinatura);
		LPA lpa = validadorLPAArtefato.lpaArtifact;
	    validadorLPAAssinatura.setVerificationDate(dataCarimboAssinatura != null ? dataCarimboAssinatura : null);
	    // The LPA found in the DSS is used only when the artifact validator concluded. Otherwise
	    // the configured LPA is used.
	    validadorLPAAssinatura.lpa = validadorLPAArtefato.isConcluido() ? lpa : this.lpa;
		validadorLPAAssinatura.verificar(assinaturaPDF, dicionarioAssinatura);
		validadorLPAPolitica.setVerificationDate(dataRefLPA);
		validadorLPAPolitica.lpa = validadorLPAArtefato.isConcluido() ? lpa : this.lpa;
		validadorLPAPolitica.verificar(assinaturaPDF, dicionarioAssinatura);
		// The base verifier takes the embedded LPA only when both its artifact and its signature
		// validated. A validated policy artifact is then attached to that LPA under its OID.
		if(validadorLPAArtefato.isConcluido() && validadorLPAAssinatura.isConcluido()) {
			verificadorBase.setLPA(lpa);
			if(validadorLPAPolitica.isConcluido()) {
				PoliticaAssinatura politicaLPA = validadorLPAPolitica.policy;
				lpa.getInformacoesPolitica(politicaLPA.getOid()).setPoliticaAssinatura(politicaLPA);
			}
		} else {
			verificadorBase.setLPA(this.lpa);
		}
		// The base verifier receives the externally computed ByteRange hash, because a detached
		// CMS does not hold the PDF bytes.
		statusAssinatura = obterStatusAssinatura(entradaPDF, assinatura);
		copiarDadosAssinatura(assinaturaPDF, statusAssinatura, campoDeAssinatura, indiceUltimaRev, numeroPaginas);

		PoliticaAssinaturaPDF politicaAssinatura = obterPoliticaAssinatura(assinaturaPDF, subFiltro);
		AtributosDss avop = null;
		// When the policy lists mandatory DSS attributes, each LPA artifact, LPA signature or
		// policy artifact it requires but that did not validate makes the signature INVALIDO. The
		// lookup relies on AtributoPDF equality with a key built only from the identifier.
		if ((avop=politicaAssinatura.getAtributosDSSObrigatoriosVerificacao())!=null) {
			if(!validadorLPAArtefato.isOk() && avop.entries.contains(new AtributoPDF(IdentificadoresAtributosPdf.PBAD_LPA_ARTIFACTS, null, null))) {
				setStatus("erro.assinatura.atributo.obrigatorio.ausente.lpaArtifact", assinaturaPDF, null, StatusVerificacaoEnum.INVALIDO);
			}
			if(!validadorLPAAssinatura.isOk() && avop.entries.contains(new AtributoPDF(IdentificadoresAtributosPdf.PBAD_LPA_SIGNATURES, null, null))) {
				setStatus("erro.assinatura.atributo.obrigatorio.ausente.lpaSignature", assinaturaPDF, null, StatusVerificacaoEnum.INVALIDO);
			}
			if(!validadorLPAPolitica.isOk() && avop.entries.contains(new AtributoPDF(IdentificadoresAtributosPdf.PBAD_POLICY_ARTIFACTS, null, null))) {
				setStatus("erro.assinatura.atributo.obrigatorio.ausente.policyArtifact", assinaturaPDF, null, StatusVerificacaoEnum.INVALIDO);
			}
		}
		// The validators are configured with this signature's policy before the time stamp and
		// chain checks.
		atualizarRepositorios(politicaAssinatura);

		boolean carimbosAusentes = assinaturaPDF.getStatusCarimbosAssinatura().isEmpty();
		if (!carimbosAusentes) {
			verificarCarimboAssinatura(assinaturaPDF, dicionarioAssinatura, politicaAssinatura);
		}
		definirDataReferencia(assinaturaPDF, carimbosAusentes);
		// Only a policy with a nonzero version goes through the LPA revocation and expiry check.
		if (politicaAssinatura.getVersao() != 0.0f) {
			verificarPoliticaAssinatura((StatusAssinaturaPAdES) assinaturaPDF);
		}
		verificarCadeiaCertificados(dicionarioAssinatura, assinaturaPDF, assinaturaPDF.getCertificadoSignatario());
		X509Certificado certificado;
		if((certificado=assinaturaPDF.getCertificadoSignatario())!=null) {
			verificadorCadeia.verificarCadeia(certificado, politicaAssinatura);
		} else {	
			setStatusCadeiaAusente(assinaturaPDF, "erro.cadeia.invalida.certificado.ausente", false);
		}
		statusVerificacao.getStatusAssinaturas().add(0, assinaturaPDF);
	}
	
	/**
	 * Runs the same LPA sequence as processarAssinaturaPadrao. It validates the artifact, the LPA
	 * signature and the policy artifact, then passes either the embedded LPA or the configured one
	 * to verificadorBase.
	 */
	private void configurarLPAs(StatusAssinaturaPDF assinaturaPDF, COSDictionary dicionarioAssinatura) {
		Date dataRefLPA = dataCarimboAssinatura != null ? dataCarimboAssinatura : new Date();
	    validadorLPAArtefato.setVerificationDate(dataRefLPA);
		validadorLPAArtefato.verificar(assinaturaPDF, dicionarioAssinatura);
		LPA lpa = validadorLPAArtefato.lpaArtifact;
	    validadorLPAAssinatura.setVerificationDate(dataCarimboAssinatura != null ? dataCarimboAssinatura : null);
	    validadorLPAAssinatura.lpa = validadorLPAArtefato.isConcluido() ? lpa : this.lpa;
		validadorLPAAssinatura.verificar(assinaturaPDF, dicionarioAssinatura);
		validadorLPAPolitica.setVerificationDate(dataRefLPA);
		validadorLPAPolitica.lpa = validadorLPAArtefato.isConcluido() ? lpa : this.lpa;
		validadorLPAPolitica.verificar(assinaturaPDF, dicionarioAssinatura);
		if(validadorLPAArtefato.isConcluido() && validadorLPAAssinatura.isConcluido()) {
			verificadorBase.setLPA(lpa);
			if(validadorLPAPolitica.isConcluido()) {
				PoliticaAssinatura politicaLPA = validadorLPAPolitica.policy;
				lpa.getInformacoesPolitica(politicaLPA.getOid()).setPoliticaAssinatura(politicaLPA);
			}
		} else {
			verificadorBase.setLPA(this.lpa);
		}	    
	}

	/**
	 * Applies a policy's settings to the certificate, OCSP and CRL validators. It must precede
	 * their verificar calls, and the policy may be null when obterPoliticaAssinatura could not
	 * build one.
	 */
	private void atualizarRepositorios(PoliticaAssinaturaPDF politica) {
		repositorioCertificados.setSettings(politica);
		repositorioOCSP.setSettings(politica);
		repositorioLCR.setSettings(politica);
	}
	
	/**
	 * Applies the same mandatory DSS attribute rule as processarAssinaturaPadrao, lowering the
	 * signature to INVALIDO for each required LPA or policy artifact that did not validate.
	 */
	private void verificarAtributosObrigatorios(StatusAssinaturaPDF assinaturaPDF, PoliticaAssinaturaPDF politicaAssinatura) {
		AtributosDss avop = null;
		if ((avop=politicaAssinatura.getAtributosDSSObrigatoriosVerificacao())!=null) {
			if(!validadorLPAArtefato.isOk() && avop.entries.contains(new AtributoPDF(IdentificadoresAtributosPdf.PBAD_LPA_ARTIFACTS, null, null))) {
				setStatus("erro.assinatura.atributo.obrigatorio.ausente.lpaArtifact", assinaturaPDF, null, StatusVerificacaoEnum.INVALIDO);
			}
			if(!validadorLPAAssinatura.isOk() && avop.entries.contains(new AtributoPDF(IdentificadoresAtributosPdf.PBAD_LPA_SIGNATURES, null, null))) {
				setStatus("erro.assinatura.atributo.obrigatorio.ausente.lpaSignature", assinaturaPDF, null, StatusVerificacaoEnum.INVALIDO);
			}
			if(!validadorLPAPolitica.isOk() && avop.entries.contains(new AtributoPDF(IdentificadoresAtributosPdf.PBAD_POLICY_ARTIFACTS, null, null))) {
				setStatus("erro.assinatura.atributo.obrigatorio.ausente.policyArtifact", assinaturaPDF, null, StatusVerificacaoEnum.INVALIDO);
			}
		}
	}

	private void verificarPoliticaAssinatura(StatusAssinaturaPAdES assinaturaPAdES) {
		// The LPA is loaded on demand. If that fails, the signature only gets an alert and the
		// policy dates are not checked.
		if (this.lpa == null) {
			try {
				this.lpa = GerenciadorLPA.getInstance(Padrao.PADES).getLPA(Padrao.PADES);
			} catch (Exception e) {
				setStatus("alerta.assinatura.lpa.obter", assinaturaPAdES, e, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
				return;
			}
		}

		String oidPoliticaAssinatura = assinaturaPAdES.getStatusPoliticaAssinatura().getOid();
		// A policy OID absent from the LPA gives null, and then no date check is made.
		InformacoesPolitica infoPol = this.lpa.getInformacoesPolitica(oidPoliticaAssinatura);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		if (infoPol != null) {
			if(infoPol.getDataRevogacao()!=null) {
				// dataDeReferencia must already be set, which definirDataReferencia guarantees. A
				// reference date after the revocation date, or after the end of validity, makes
				// the signature INVALIDO, and both dates appear in the message in UTC.
				if (dataDeReferencia.after(infoPol.getDataRevogacao())) {
					setStatus("erro.assinatura.politica.assinatura.revogada", assinaturaPAdES, null, StatusVerificacaoEnum.INVALIDO,
							sdf.format(dataDeReferencia), sdf.format(infoPol.getDataRevogacao()));
				}
			}
			if (dataDeReferencia.after(infoPol.getFimValidade())) {
				setStatus("erro.assinatura.politica.assinatura.expirada", assinaturaPAdES, null, StatusVerificacaoEnum.INVALIDO,
						sdf.format(dataDeReferencia), sdf.format(infoPol.getFimValidade()));
			}
		}
	}

	private void verificarCarimboAssinatura(StatusAssinaturaPDF assinaturaPAdES, COSDictionary dicionarioAssinatura, PoliticaAssinatura politica) {
		// Only the first signature time stamp is considered.
		StatusCarimbo carimboAssinatura = assinaturaPAdES.getStatusCarimbosAssinatura().get(0);
		Carimbo carimbo;
		if((carimbo=carimboAssinatura.getCarimbo())!=null) {
			// The reference date for the TSA chain follows the same order as elsewhere: the
			// document time stamp date, then this token's time if it is not invalid, then now.
			if (dataCarimboAssinatura != null) {
				dataDeReferencia = dataCarimboAssinatura;
				dataCertificada = dataCarimboAssinatura;
			} else if (carimboAssinatura.getStatusVerificacao() != StatusVerificacaoEnum.INVALIDO
					&& carimboAssinatura.getStatusVerificacao() != StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO) {
				dataDeReferencia = carimbo.getDataCarimbo();
				dataCertificada = carimbo.getDataCarimbo();
			} else {
				dataDeReferencia = new Date();
			}
			X509Certificado certificadoCarimbo = carimbo.getCertificado();
			verificarCadeiaCertificados(dicionarioAssinatura, carimboAssinatura, certificadoCarimbo);
			// Builds and runs the TSA certificate's chain under the signature's policy, using the
			// reference date just chosen.
			verificadorCadeia.verificarCadeia(certificadoCarimbo, politica);
		}

		// A VALIDO time stamp, or one already reported by the alert, lets its time become the
		// signature's certified reference date, but only while its status position is below 2. Any
		// other outcome adds the alert and lowers the signature to VALIDO_COM_ALERTA.
		if (carimboAssinatura.getStatusVerificacao() == StatusVerificacaoEnum.VALIDO || assinaturaPAdES.getRetornoAlertas().getListaDeChaves()
				.contains("alerta.assinatura.carimbo.signatureTimeStampToken")) {
			if (carimbo != null) {
				if (carimboAssinatura.getStatusVerificacao().ordinal() < 2) {
					dataDeReferencia = carimbo.getDataCarimbo();
					dataCertificada = carimbo.getDataCarimbo();
					assinaturaPAdES.setDataReferenciaVerificacao(dataDeReferencia);
					assinaturaPAdES.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.CERTIFICADA);
				}
			}
		} else {
			setStatus("alerta.assinatura.carimbo.signatureTimeStampToken", assinaturaPAdES, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
		}
	}

	private void verificarCadeiaCertificados(COSDictionary dicionarioAssinatura, StatusAbstract assinatura, X509Certificado certificado) {
		// With a certificate, repositorioCertificados builds its chain from the DSS, VRI and chain
		// manager. Without one, the chain list is read as it stands.
		if(certificado != null) {
			this.repositorioCertificados.signerCertificate = certificado;
			this.repositorioCertificados.verificar(assinatura, dicionarioAssinatura);
		}
		List<X509Certificado> repO = this.repositorioCertificados.certificateChain;
		// A copy is taken because repO is cleared below, while the certificate cache still needs
		// these entries.
		List<X509Certificado> copiaRepO = new ArrayList<>(repO);
		X509Certificado certificadoAssinante=null;
		if(certificado!=null) {
			// OCSP is checked against the chain. Its response, if any, tells the CRL validator to
			// skip the first certificate and whether OCSP data was found.
			this.repositorioOCSP.certificates = repO;
			this.repositorioOCSP.signer = certificado;
			this.repositorioOCSP.verificar(assinatura, dicionarioAssinatura);
			certificadoAssinante = certificado;
		}
		RespostaOCSPBasica resposta = this.repositorioOCSP.ocspResponse;
		if (certificadoAssinante != null) {
			repositorioLCR.certificadoAssinante = certificadoAssinante;
			repositorioLCR.ignorarPrimeiro = resposta != null;
			repositorioLCR.possuiOcsp = repositorioOCSP.responsesFound;
			repositorioLCR.certificados = repO;
			// CRLs are judged at the current reference date, so callers must set dataDeReferencia
			// first.
			repositorioLCR.setVerificationDate(dataDeReferencia);
			repositorioLCR.verificar(assinatura, dicionarioAssinatura);
		}
		List<X509LCR> repositorioLCRLista = this.repositorioLCR.lcrs;
		// A new VerificacaoCadeia replaces the previous one on every call. Callers then use
		// verificadorCadeia right after this method.
		verificadorCadeia = new VerificacaoCadeia(assinatura, contextoVerificacao);
		// When chain checks are on, the verifier gets in-memory caches over the gathered CRLs and
		// the copied chain, plus the OCSP response if one was found. AIA fetching is turned off.
		// The shared lists are cleared so the next signature starts empty.
		if (contextoVerificacao.isVerificarCadeia()) {
			VerificadorCadeia verificador = new VerificadorCadeia(new CacheX509LCREmMemoria(repositorioLCRLista), new CacheX509CertificadoEmMemoria(copiaRepO));
			verificador.setBaixador(gerenciadorDeCadeiaELCR.getBaixadorLCR());
			if(resposta != null) {
				CacheRespostaOCSPEmMemoria repositorioOCSP = new CacheRespostaOCSPEmMemoria();
				repositorioOCSP.adicionarResposta(resposta);
				VerificadorOCSP verificadorOCSP = new VerificadorOCSP(repositorioOCSP, null);
				verificadorOCSP.setBaixarOCSP(gerenciadorDeCadeiaELCR.isBaixarOCSP());
				verificador.setVerificadorOCSP(verificadorOCSP);
			}

			verificador.setACsNaoConfiaveis(contextoVerificacao.getAcNaoConfiaveis());
			
			verificador.setConfiaveis(contextoVerificacao.getConfiaveis());

			verificador.setACsConfiaveis(contextoVerificacao.getACsConfiaveis());
			
			verificador.setValidarRevogacao(contextoVerificacao.isVerificarRevogacao());
			
			verificador.setObterCertificadosPorAIA(false);
			repositorioLCRLista.clear();
			repO.clear();

			verificadorCadeia.setVerificador(verificador);
			// The certified date and, for signatures, the declared signing instant are handed to
			// the chain verification.
			verificadorCadeia.setDataCertificada(dataCertificada);
			if (assinatura instanceof StatusAssinaturaAbstract) {
				verificadorCadeia.setDataDeclarada(((StatusAssinaturaAbstract) assinatura).getDataInstanteAssinatura());
			}
		}
	}

	private PoliticaAssinaturaPDF obterPoliticaAssinatura(StatusAssinaturaAbstract assinaturaPDF, String subFiltro) {
		// A null SubFilter gives the plain PDF policy. If that constructor throws, control falls
		// through to the LPA lookup at the end.
		if (subFiltro == null) {
			try {
				return new PoliticaAssinaturaPDF(null);
			} catch (Exception e) { }
		}
		if ("adbe.pkcs7.detached".equals(subFiltro)) {
			try {
				return new PoliticaAssinaturaPDF(null);
			} catch (Exception e) {
				return null;
			}
		}
		// CAdES detached signatures use the CAdES-B policy, and construction failure yields null.
		if ("ETSI.CAdES.detached".equals(subFiltro)) {
			try {
				return new PoliticaAssinaturaCAdESB(null);
			} catch (Exception e) {
				return null;
			}
		}
		if (this.lpa == null) {
			try {
				this.lpa = GerenciadorLPA.getInstance(Padrao.PADES).getLPA(Padrao.PADES);
			} catch (Exception e) {
				setStatus("alerta.assinatura.lpa.obter", assinaturaPDF, e, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			}
		}
		// For PBAD.PAdES the policy is looked up in the LPA by the OID the signature declares. Any
		// failure, such as no LPA, no policy OID or a non-PAdES status, falls back to
		// politicaAssinaturaPBAD.
		try {
			return (PoliticaAssinaturaPAdES) this.lpa.getPoliticaAssinatura(((StatusAssinaturaPAdES) assinaturaPDF).getStatusPoliticaAssinatura().getOid());
		} catch (Exception e) {
			return (PoliticaAssinaturaPDF) this.politicaAssinaturaPBAD;
		}
	}

	private void copiarDadosAssinatura(StatusAssinaturaPDF assinaturaPDF, StatusAssinaturaAbstract statusAssinatura, CampoAssinaturaPDF campoDeAssinatura,
			int indiceUltimaRev, int numeroPaginas) {
		// Messages, nested statuses, dates, hashes and the policy status are copied from the CMS
		// verification, and the field dictionary data follows.
		assinaturaPDF.getRetornoAlertas().addListaDeMensagens(statusAssinatura.getListaAlertas());
		assinaturaPDF.getRetornoErros().addListaDeMensagens(statusAssinatura.getListaErros());
		assinaturaPDF.getRetornoInfos().addListaDeMensagens(statusAssinatura.getListaInfos());
		assinaturaPDF.setStatusCadeiaAssinatura(statusAssinatura.getStatusCadeiaAssinatura());
		assinaturaPDF.setStatusContraAssinaturas(statusAssinatura.getStatusContraAssinaturas());
		assinaturaPDF.setStatusCarimbosAssinatura(statusAssinatura.getStatusCarimbosAssinatura());
		assinaturaPDF.setDataInstanteAssinatura(statusAssinatura.getDataInstanteAssinatura());
		assinaturaPDF.setDataReferenciaVerificacao(statusAssinatura.getDataReferenciaVerificacao());
		assinaturaPDF.setTipoDataReferenciaVerificacao(statusAssinatura.getTipoDataReferenciaVerificacao());
		assinaturaPDF.setAlgoritmoHash(statusAssinatura.getAlgoritmoHash());
		assinaturaPDF.setHashDocumentoOriginal(statusAssinatura.getHashDocumentoOriginal());
		assinaturaPDF.setNomeArquivo(statusAssinatura.getNomeArquivo());
		if (assinaturaPDF instanceof StatusAssinaturaPAdES) {
			if(statusAssinatura instanceof StatusAssinaturaAvancado) {
				((StatusAssinaturaPAdES) assinaturaPDF).setStatusPoliticaAssinatura(((StatusAssinaturaAvancado)statusAssinatura).getStatusPoliticaAssinatura());
			}
		}
		assinaturaPDF.setAlgoritmoAssinatura(statusAssinatura.getAlgoritmoAssinatura());
		assinaturaPDF.setFiltro(campoDeAssinatura.filtro);
		assinaturaPDF.setSubFiltro(campoDeAssinatura.subFiltro);
		assinaturaPDF.setRazao(campoDeAssinatura.razao);
		assinaturaPDF.setContato(campoDeAssinatura.contato);
		assinaturaPDF.setLocal(campoDeAssinatura.local);
		assinaturaPDF.setCampoAssinatura(campoDeAssinatura.nomeCampo);
		// The field's own signing time overrides the one from the CMS. When the field has none,
		// the instant becomes null and dataDeReferencia is set to now.
		if (campoDeAssinatura.dataInstante != null) {
			assinaturaPDF.setDataInstanteAssinatura(campoDeAssinatura.dataInstante);
		} else {
			assinaturaPDF.setDataInstanteAssinatura(null);
			dataDeReferencia = new Date();
		}
		assinaturaPDF.setTipoDeRestricao(campoDeAssinatura.tipoRestricao);
		assinaturaPDF.setRevisao(indiceUltimaRev+1);
		assinaturaPDF.setNumeroDePaginas(numeroPaginas);
		// External-value infos and the missing signingTime error are removed before the state is
		// derived, so that error alone cannot make the signature invalid.
		removerInfosExternos(assinaturaPDF);
		removerErroSigningTime(assinaturaPDF);
		// With no errors left the state is recomputed from alerts alone. For example, if the only
		// error was the missing signingTime, it is removed here and the result is VALIDO, or
		// VALIDO_COM_ALERTA when alerts exist. Otherwise the inner verifier's state is kept.
		if (assinaturaPDF.getListaErros().isEmpty()) {
			if (!assinaturaPDF.getListaAlertas().isEmpty()) {
				assinaturaPDF.setStatusVerificacao(StatusVerificacaoEnum.VALIDO_COM_ALERTA);
				return;
			}
			assinaturaPDF.setStatusVerificacao(StatusVerificacaoEnum.VALIDO);
			return;
		}
		assinaturaPDF.setStatusVerificacao(statusAssinatura.getStatusVerificacao());
	}

	/**
	 * Performs the same status copy as the first part of copiarDadosAssinatura, without the field
	 * data or the state recomputation.
	 */
	private static void copiarStatus(StatusAssinaturaAbstract statusAssinatura, StatusAssinaturaPDF assinaturaPDF) {
		assinaturaPDF.getRetornoAlertas().addListaDeMensagens(statusAssinatura.getListaAlertas());
		assinaturaPDF.getRetornoErros().addListaDeMensagens(statusAssinatura.getListaErros());
		assinaturaPDF.getRetornoInfos().addListaDeMensagens(statusAssinatura.getListaInfos());
		assinaturaPDF.setStatusCadeiaAssinatura(statusAssinatura.getStatusCadeiaAssinatura());
		assinaturaPDF.setStatusContraAssinaturas(statusAssinatura.getStatusContraAssinaturas());
		assinaturaPDF.setStatusCarimbosAssinatura(statusAssinatura.getStatusCarimbosAssinatura());
		assinaturaPDF.setDataInstanteAssinatura(statusAssinatura.getDataInstanteAssinatura());
		assinaturaPDF.setDataReferenciaVerificacao(statusAssinatura.getDataReferenciaVerificacao());
		assinaturaPDF.setTipoDataReferenciaVerificacao(statusAssinatura.getTipoDataReferenciaVerificacao());
		assinaturaPDF.setAlgoritmoHash(statusAssinatura.getAlgoritmoHash());
		assinaturaPDF.setHashDocumentoOriginal(statusAssinatura.getHashDocumentoOriginal());
		assinaturaPDF.setNomeArquivo(statusAssinatura.getNomeArquivo());
		if (assinaturaPDF instanceof StatusAssinaturaPAdES) {
			if(statusAssinatura instanceof StatusAssinaturaAvancado) {
				((StatusAssinaturaPAdES) assinaturaPDF).setStatusPoliticaAssinatura(((StatusAssinaturaAvancado)statusAssinatura).getStatusPoliticaAssinatura());
			}
		}
	}

	private static void removerErroSigningTime(StatusAssinaturaAbstract statusAssinatura) {
		// indexOf finds only the first occurrence, so at most one such error is removed. The index
		// from the key list is used on the message list, which assumes the two lists share their
		// order.
		int indexErroAtributoObrigatorioAusenteSigningTime = statusAssinatura.getRetornoErros().getListaDeChaves()
				.indexOf("erro.assinatura.atributo.obrigatorio.ausente.signingTime");
		if (indexErroAtributoObrigatorioAusenteSigningTime >= 0) {
			statusAssinatura.getRetornoErros().getListaDeMensagens().remove(indexErroAtributoObrigatorioAusenteSigningTime);
		}
	}

	/**
	 * The four external-value infos are removed from the signature, and the same four carimbo keys
	 * from its first time stamp. Each key is removed at most once, using indexes that assume the
	 * key and message lists are aligned.
	 */
	private static void removerInfosExternos(StatusAssinaturaAbstract statusAssinatura) {
		int indexInfoCertValuesExternos = statusAssinatura.getRetornoInfos().getListaDeChaves().indexOf("info.assinatura.certValues.externos");
		if (indexInfoCertValuesExternos >= 0) {
			statusAssinatura.getRetornoInfos().getListaDeMensagens().remove(indexInfoCertValuesExternos);
		}
		int indexInfoCertValuesExternosErro = statusAssinatura.getRetornoInfos().getListaDeChaves().indexOf("info.assinatura.certValues.externos.erro");
		if (indexInfoCertValuesExternosErro >= 0) {
			statusAssinatura.getRetornoInfos().getListaDeMensagens().remove(indexInfoCertValuesExternosErro);
		}
		int indexInfoRevocationExternos = statusAssinatura.getRetornoInfos().getListaDeChaves().indexOf("info.assinatura.revocationValues.externos");
		if (indexInfoRevocationExternos >= 0) {
			statusAssinatura.getRetornoInfos().getListaDeMensagens().remove(indexInfoRevocationExternos);
		}
		int indexInfoRevocationExternosErro = statusAssinatura.getRetornoInfos().getListaDeChaves().indexOf("info.assinatura.revocationValues.externos.erro");
		if (indexInfoRevocationExternosErro >= 0) {
			statusAssinatura.getRetornoInfos().getListaDeMensagens().remove(indexInfoRevocationExternosErro);
		}
		if (!statusAssinatura.getStatusCarimbosAssinatura().isEmpty()) {
			StatusCarimbo carimboAssinatura = statusAssinatura.getStatusCarimbosAssinatura().get(0);
			int indexInfoCarimboCertValuesExternos = carimboAssinatura.getRetornoInfos().getListaDeChaves().indexOf("info.carimbo.certValues.externos");
			if (indexInfoCarimboCertValuesExternos >= 0) {
				carimboAssinatura.getRetornoInfos().getListaDeMensagens().remove(indexInfoCarimboCertValuesExternos);
			}
			int indexInfoCarimboCertValuesExternosErro = carimboAssinatura.getRetornoInfos().getListaDeChaves()
					.indexOf("info.carimbo.certValues.externos.erro");
			if (indexInfoCarimboCertValuesExternosErro >= 0) {
				carimboAssinatura.getRetornoInfos().getListaDeMensagens().remove(indexInfoCarimboCertValuesExternosErro);
			}
			int indexInfoCarimboRevocationExternos = carimboAssinatura.getRetornoInfos().getListaDeChaves().indexOf("info.carimbo.revocationValues.externos");
			if (indexInfoCarimboRevocationExternos >= 0) {
				carimboAssinatura.getRetornoInfos().getListaDeMensagens().remove(indexInfoCarimboRevocationExternos);
			}
			int indexInfoCarimboRevocationExternosErro = carimboAssinatura.getRetornoInfos().getListaDeChaves()
					.indexOf("info.carimbo.revocationValues.externos.erro");
			if (indexInfoCarimboRevocationExternosErro >= 0) {
				carimboAssinatura.getRetornoInfos().getListaDeMensagens().remove(indexInfoCarimboRevocationExternosErro);
			}
		}
	}

	private StatusAssinaturaAbstract obterStatusAssinatura(FileHandlerOutputStream entradaPDF, FileHandlerOutputStream assinatura) {
		// The list stays empty if hashing fails, and the base verifier then checks the CMS without
		// an external hash.
		List<byte[]> hashesExternos = new ArrayList<byte[]>();
		try {
			InputStream entradaDocumento = entradaPDF.getInputStream();
			// The hash is computed over the ByteRange with the algorithm of the CMS's first
			// signer, or SHA1 when that cannot be read.
			hashesExternos.add(calcularHash(entradaDocumento, obterAlgoritmoHash(assinatura)));
			entradaDocumento.close();
		} catch (Exception e) {}
		// Only the first status returned is used.
		return verificadorBase.verificarAssinaturaComHashes(assinatura, hashesExternos).getStatusAssinaturas().get(0);
	}

	// Calcula o hash sobre os dois intervalos do ByteRange, pulando o conteúdo da assinatura
	private byte[] calcularHash(InputStream entradaPDF, String algoritmoHash)
			throws NoSuchAlgorithmException, NoSuchProviderException, IOException {
		// The BC provider must be registered, or NoSuchProviderException is thrown. Callers must
		// pass a stream positioned at offset zero.
		MessageDigest messageDigest = MessageDigest.getInstance(algoritmoHash, "BC");
		int primeiroByteLido = intervalosBytes[1];
		// Reads use blocks of at most 8192 bytes and never go past the range. For a ByteRange of
		// 0, 1000, 9000, 500, the first range is read as one 1000-byte block.
		int tamanhoBlocoAtual = 8192 < primeiroByteLido ? 8192 : primeiroByteLido;
		byte[] bytes = new byte[tamanhoBlocoAtual];
		// If skip cannot reach the offset, this range is not hashed at all.
		if (entradaPDF.skip(intervalosBytes[0]) == intervalosBytes[0]) {
			while (primeiroByteLido != 0) {
				int numBytesLidos = entradaPDF.read(bytes, 0, tamanhoBlocoAtual);
				// An early end of stream stops this range. The digest then covers only the bytes
				// read so far.
				if (numBytesLidos < 0) {
					break;
				}
				messageDigest.update(bytes, 0, numBytesLidos);
				// Short reads are allowed, since the remaining count drops by the bytes actually
				// read.
				primeiroByteLido = calcularBytesRestantes(primeiroByteLido, tamanhoBlocoAtual, numBytesLidos);
				tamanhoBlocoAtual = 8192 < primeiroByteLido ? 8192 : primeiroByteLido;
				bytes = new byte[tamanhoBlocoAtual];
			}
		}
		int segundoByteLido = intervalosBytes[3];
		int tamanhoBlocoAtual2 = 8192 < segundoByteLido ? 8192 : segundoByteLido;
		byte[] bytes2 = new byte[tamanhoBlocoAtual2];
		// The skip is the second offset minus the first length. In the example 9000 minus 1000
		// gives 8000, which moves from offset 1000 to 9000 before the 500 bytes are read.
		long posicao = (long) intervalosBytes[2] - intervalosBytes[1];
		if (entradaPDF.skip(posicao) == posicao) {
			while (segundoByteLido != 0) {
				int numBytesLidos = entradaPDF.read(bytes2, 0, tamanhoBlocoAtual2);
				if (numBytesLidos < 0) {
					break;
				}
				messageDigest.update(bytes2, 0, numBytesLidos);
				segundoByteLido = calcularBytesRestantes(segundoByteLido, tamanhoBlocoAtual2, numBytesLidos);
				tamanhoBlocoAtual2 = 8192 < segundoByteLido ? 8192 : segundoByteLido;
				bytes2 = new byte[tamanhoBlocoAtual2];
			}
		}
		return messageDigest.digest();
	}

	private static int calcularBytesRestantes(int restantes, int tamanhoBloco, int lidos) {
		// Only restantes and lidos matter, and tamanhoBloco has no effect. For example, 20000
		// remaining with 8192 read leaves 11808.
		return restantes - lidos;
	}

	private static String obterAlgoritmoHash(FileHandlerOutputStream assinatura) {
		try {
			InputStream entradaAssinaturaBytes = assinatura.getInputStream();
			// Any failure to parse the container or find a signer gives "SHA1".
			ContainerCMS container = new ContainerCMS(entradaAssinaturaBytes, true);
			entradaAssinaturaBytes.close();
			return container.signers.get(0).getHashAlgorithm().toString();
		} catch (Exception e) {
			return "SHA1";
		}
	}

	private void inicializarRepositorios(COSDictionary dicionarioDSS) {
		// Resets the byte ranges to zeros and rebuilds every validator over this document's DSS,
		// so nothing carries over from a previously verified document.
		this.intervalosBytes = new int[4];
		this.repositorioCertificados = new CertificateChainValidator(this.gerenciadorDeCadeiaELCR, dicionarioDSS);
		this.repositorioLCR = new CrlVerifier(this.gerenciadorDeCadeiaELCR, dicionarioDSS);
		this.repositorioOCSP = new OcspResponseValidator(this.gerenciadorDeCadeiaELCR, dicionarioDSS);
		this.validadorLPAArtefato = new LpaArtifactValidator(dicionarioDSS);
		this.validadorLPAAssinatura = new LpaSignatureValidator(dicionarioDSS);
		this.validadorLPAPolitica = new SignaturePolicyValidator(dicionarioDSS);
	}

	// Os campos são lidos diretamente do dicionário AcroForm do trailer, ignorando objetos repetidos
	private static List<CampoAssinaturaPDF> obterCamposAssinatura(PDDocument documento) {
		List<CampoAssinaturaPDF> listaCamposDeAssinatura = new ArrayList<>();
		try {
			COSArray data = null;
			// Only the top-level Fields array is read, not child fields under Kids.
			data = (COSArray) ((COSDictionary) ((COSDictionary)
					documento.getDocument().getTrailer().getDictionaryObject(COSName.ROOT))
							.getDictionaryObject(COSName.ACRO_FORM)).getDictionaryObject(COSName.FIELDS);
			List<Long> numerosObjetosJaAdicionados = new ArrayList<>();
			for (int i = 0; i < data.size(); i++) {
				// Each entry is expected to be an indirect reference. Entries are deduplicated by
				// object number, and only fields with type Sig are kept.
				if (!numerosObjetosJaAdicionados.contains(((COSObject) data.get(i)).getObjectNumber())) {
					numerosObjetosJaAdicionados.add(((COSObject) data.get(i)).getObjectNumber());
					COSDictionary campoCos = (COSDictionary) data.getObject(i);
					if ("Sig".equals(campoCos.getNameAsString("FT"))) {
						CampoAssinaturaPDF campo = new CampoAssinaturaPDF(campoCos);
						listaCamposDeAssinatura.add(campo);
					}
				}
			}
		} catch(Exception e) { }
		return listaCamposDeAssinatura;
	}

	private static COSDictionary obterVRI(COSDictionary dicionarioDSS) {
		COSDictionary dicionarioVRI = null;
		if (dicionarioDSS != null) {
			dicionarioVRI = (COSDictionary) dicionarioDSS.getDictionaryObject("VRI");
		}
		return dicionarioVRI;
	}

	private static COSDictionary obterDSS(PDDocument documento) {
		COSDictionary dicionarioDSS = null;
		COSObject dss;
		// getItem returns the catalog's DSS entry unresolved, so it is expected as an indirect
		// object and dereferenced with getObject.
		if ((dss = (COSObject) documento.getDocumentCatalog().getCOSObject().getItem("DSS")) != null) {
			dicionarioDSS = (COSDictionary) dss.getObject();
		}
		return dicionarioDSS;
	}
	
	private PDDocument abrirDocumentoPdf(FileHandlerOutputStream entradaPDF) throws ExcecaoPDF {
		try {
			// The temporary file is created before loading. Every exit path must close and delete
			// it, here on failure or in fecharDocumento.
			arquivoTemporario = UteisIO.getArquivoTemporario("bry-pdf-", ".tmp");
			arquivoTemporarioAcesso = new RandomAccessFile(arquivoTemporario, "rw");
			PDDocument documento;
			// The document is loaded from memory or from disk depending on where the handler keeps
			// its data.
			if (entradaPDF.isInMemory()) {
				documento = PDDocument.load(entradaPDF.getData());
			} else {
				documento = PDDocument.load(entradaPDF.getFile());
			}
			// An encrypted document is closed and the exception thrown here is caught by the block
			// below along with every other failure.
			if (documento.isEncrypted()) {
				documento.close();
				definirStatusErroDocumento("erro.estrutura.assinatura.cifrada", StatusVerificacaoEnum.INVALIDO);
				throw new ExcecaoPDF();
			}
			return documento;
		} catch (Exception e) {
			try {
				if (arquivoTemporarioAcesso != null) {
					arquivoTemporarioAcesso.close();
				}
			} catch (IOException ignorada) { }
			if (arquivoTemporario != null && !arquivoTemporario.delete()) {
				arquivoTemporario.deleteOnExit();
			}
			if ("Error: End-of-File, expected line".equals(e.getMessage())) {
				definirStatusErroDocumento("erro.estrutura.assinatura.nao.pdf", StatusVerificacaoEnum.INVALIDO);
			} else {
				definirStatusErroDocumento("erro.estrutura.assinatura", StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
			}
			throw new ExcecaoPDF();
		}
	}

	private StatusVerificacao definirStatusErroDocumento(String chaveMensagem, StatusVerificacaoEnum tipoErro) {
		// Builds one synthetic entry with the given message, state and absent-chain status, and
		// makes it the whole result. statusVerificacao is replaced, and callers return that field
		// rather than the returned value.
		StatusAssinaturaPDF assinaturaPDF = new StatusAssinaturaPDF(StatusVerificacaoEnum.VALIDO);
		assinaturaPDF.setPadraoAssinatura(PadraoAssinaturaEnum.PDF);
		setStatus(chaveMensagem, assinaturaPDF, null, tipoErro);
		setStatusCadeiaAusente(assinaturaPDF, "erro.cadeia.invalida.ausente.estrutura", true);
		statusVerificacao = new StatusVerificacao(PadraoAssinaturaEnum.PDF);
		statusVerificacao.addStatusAssinatura(assinaturaPDF);
		return statusVerificacao;
	}

	private void inicializar() {
		// Setting this system property switches commons-logging to NoOpLog for the whole JVM, not
		// just this verifier.
		System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
		// verificadorBase only checks the CMS; chains are verified here with DSS material.
		this.verificadorBase.setVerificarCadeia(false);
		this.mensagens = MensagensPdf.getInstancia();
		// Construction failures are ignored, and the affected fields stay null. The LPA then stays
		// null and is loaded on demand in verificarPoliticaAssinatura and obterPoliticaAssinatura.
		try {
			this.politicaCarimbo = new ArtefatoCarimboDSS();
			this.politicaPadraoVerificacao = new PoliticaAssinaturaPDF(null);
		} catch (ExcecaoPoliticaAssinatura e) { }
		try {
			this.lpa = GerenciadorLPA.getInstance(Padrao.PADES).getLPA(Padrao.PADES);
		} catch (Exception e) { }
	    try {
	    	// The default PAdES policy serves as the fallback in obterPoliticaAssinatura and is
	    	// also handed to verificadorBase.
	    	this.politicaAssinaturaPBAD = new PoliticaAssinaturaPAdESVerificacao(null);
			this.verificadorBase.setPoliticaAssinaturaPadrao(this.politicaAssinaturaPBAD);
	    } catch (Exception e) { }
	}
	
}
