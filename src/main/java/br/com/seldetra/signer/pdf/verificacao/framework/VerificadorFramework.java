/*
 * Verifies the signatures and document timestamps of a PDF and reports them in one
 * StatusVerificacao that holds one status per signature field. processarArquivo opens the file
 * through PDFBox and lists the signature fields from the AcroForm. It reads the /DSS and /VRI
 * dictionaries, builds validators bound to that DSS and walks the fields from last to first,
 * sending each by its SubFilter to the PAdES/CAdES, PKCS#7, RSA or document timestamp handler.
 * Each handler checks a hash over the field's byte ranges, chooses a reference date, checks the
 * certificate chain with OCSP and CRL data and inserts its status at the front of the list. The
 * handlers share mutable instance state (byte ranges, reference dates, validators and the time of
 * the last valid document timestamp), so one instance runs one verification at a time.
 */
package br.com.seldetra.signer.pdf.verificacao.framework;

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
import br.com.seldetra.signer.cades.politica.PoliticaAssinaturaCAdES;
import br.com.seldetra.signer.pades.politica.PoliticaAssinaturaPAdES;
import br.com.seldetra.signer.pades.politica.PoliticaAssinaturaPAdESVerificacao;
import br.com.seldetra.signer.pades.politica.asn1.BrExtDSS;
import br.com.seldetra.signer.pades.politica.asn1.PdfEntry;
import br.com.seldetra.signer.pades.politica.etsi.PoliticaAssinaturaCarimboDocumento;
import br.com.seldetra.signer.pades.politica.etsi.PoliticaAssinaturaPAdESBB;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.DocumentReader;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.DadosCMS;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.VerificadorFrameworkCades;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.CampoAssinaturaPDF;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AttributeIds;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.CertificateChainVerifier;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.CrlVerifier;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.LpaArtifactValidator;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.ValidadorLpaAssinatura;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.ValidadorOCSP;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.SignaturePolicyValidator;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.signer.pdf.politica.PoliticaAssinaturaPDFBasica;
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

/**
 * Uses fields it does not declare, such as statusVerificacao, dataDeReferencia, dataCertificada,
 * lpa, contextoVerificacao, gerenciadorDeCadeiaELCR, verificadorCadeia and politicaAssinaturaPBAD.
 * These are written during a verification and read by later steps, so what a method produces
 * depends on which steps already ran for the same signature.
 */
public class VerificadorFramework extends VerificadorFrameworkAbstract {
	
	/**
	 * Verificador interno das estruturas CMS das assinaturas
	 */
	private final VerificadorFrameworkCades verificadorPdf;
	
	/**
	 * Dicionário /VRI do dicionário /DSS do documento
	 */
	private COSDictionary dicionarioVRI;
	
	/**
	 * Array contendo os intervalos da assinatura sendo processada
	 */
	private int[] intervalosAssinatura;
	
	/**
	 * Data do último carimbo do tempo de documento válido
	 */
	private Date dataInformada;
	
	/**
	 * Instância da política de carimbo do tempo
	 */
	private PoliticaAssinaturaCarimboDocumento politicaCarimbo;
	
	/**
	 * Validador de certificados
	 */
	private CertificateChainVerifier validadorCertificados;
	
	/**
	 * Validador de LCR
	 */
	private CrlVerifier validadorLCR;
	
	/**
	 * Validador de OCSP
	 */
	private ValidadorOCSP validadorOCSP;
	
	/**
	 * Validador de LPA
	 */
	private LpaArtifactValidator validadorLPA;
	
	/**
	 * Validador de LPA Assinatura
	 */
	private ValidadorLpaAssinatura validadorLpaAssinatura;
	
	/**
	 * Validador de Política de Assinatura
	 */
	private SignaturePolicyValidator validadorPoliticaAssinatura;
	
	/**
	 * Arquivo temporário para acesso randômico
	 */
	private RandomAccessFile arquivoTemporarioAcesso;
	
	/**
	 * Arquivo temporário criado durante a verificação
	 */
	private File arquivoTemporario;
	
	/**
	 * Política base para a verificação de PDFs
	 */
	private PoliticaAssinaturaPDFBasica politicaPdfBasica;
	
	/**
	 * Construtor
	 */
	public VerificadorFramework() {
		// The inner CMS verifier has to exist before inicializar runs, because inicializar turns
		// off its chain check and hands it the default policy.
		verificadorPdf = new VerificadorFrameworkCades();
		inicializar();
	}
	
	/**
	 * Construtor que recebe estratégias de cache
	 * 
	 * @param cacheCertificados
	 * @param cacheLCRs
	 */
	public VerificadorFramework(EstrategiaDeCacheAbstract<String, X509Certificado> cacheCertificados, EstrategiaDeCacheAbstract<String, X509LCR> cacheLCRs) {
		// The caches go only to the superclass; the inner verifier is built without arguments, so
		// it receives only what the overridden setters below forward to it.
		super(cacheCertificados, cacheLCRs);
		verificadorPdf = new VerificadorFrameworkCades();
		inicializar();
	}
	
	/**
	 * Construtor que inicializa o verificador com os atributos especificados
	 * 
	 * @param cadeia
	 * @param cacheLCRs
	 */
	public VerificadorFramework(GerenciadorCadeiaCertificacao cadeia, EstrategiaDeCacheAbstract<String, X509LCR> cacheLCRs) {
		// Same order as the other constructors: superclass first, then the inner verifier, then
		// inicializar, which needs that verifier.
		super(cadeia, cacheLCRs);
		verificadorPdf = new VerificadorFrameworkCades();
		inicializar();
	}
	
	@Override
	public void setACsNaoConfiaveis(List<X509Certificado> acsNaoConfiaveis) {
		// Each overriding setter applies the value to the superclass and then to the inner CMS
		// verifier, so trust lists, revocation sources, LPA, ICP-Brasil mode and online fetching
		// match in both. A new setter added here needs the same pairing, or the inner CMS checks
		// would run with settings different from the chain checks done in this class.
		super.setACsNaoConfiaveis(acsNaoConfiaveis);
		verificadorPdf.setACsNaoConfiaveis(acsNaoConfiaveis);
	}
	
	@Override
	public void setACsNaoConfiaveis(String[] args) {
		super.setACsNaoConfiaveis(args);
		verificadorPdf.setACsNaoConfiaveis(args);
	}
	
	@Override
	public void setBaixador(BaixadorDeLCR baixador) {
		super.setBaixador(baixador);
		verificadorPdf.setBaixador(baixador);
	}
	
	@Override
	public void setConfiaveis(List<X509Certificado> confiaveis) {
		super.setConfiaveis(confiaveis);
		verificadorPdf.setConfiaveis(confiaveis);
	}
	
	@Override
	public void setConfiaveis(String[] args) {
		super.setConfiaveis(args);
		verificadorPdf.setConfiaveis(args);
	}
	
	@Override
	public void setACsConfiaveis(String[] args) {
		super.setACsConfiaveis(args);
		verificadorPdf.setACsConfiaveis(args);
	}
	
	@Override
	public void setLPA(LPA lpa) {
		super.setLPA(lpa);
		verificadorPdf.setLPA(lpa);
	}
	
	@Override
	public void setModoICPBrasil(boolean modoICPBrasil) {
		super.setModoICPBrasil(modoICPBrasil);
		verificadorPdf.setModoICPBrasil(modoICPBrasil);
	}
	
	@Override
	public void setObterCadeiaOnline(boolean obterCadeiaOnline) {
		super.setObterCadeiaOnline(obterCadeiaOnline);
		verificadorPdf.setObterCadeiaOnline(obterCadeiaOnline);
	}
	
	@Override
	public void setObterLCROnline(boolean obterLCROnline) {
		super.setObterLCROnline(obterLCROnline);
		verificadorPdf.setObterLCROnline(obterLCROnline);
	}
	
	@Override
	public void setRepositorio(IRepositorio repositorio) {
		super.setRepositorio(repositorio);
		verificadorPdf.setRepositorio(repositorio);
	}
	
	public void setPoliticaAssinaturaPadrao(InputStream politica) throws ExcecaoPDF {
		try {
			// The stream is read into memory because the policy is parsed twice: once here as a
			// CAdES policy kept in politicaAssinaturaPBAD, and once by the inner verifier from a
			// new ByteArrayInputStream over the same bytes. Any failure, including bytes that do
			// not parse as a policy, becomes an ExcecaoPDF with the configuration message key.
			byte[] bytesPolitica = IOUtils.toByteArray(politica);
			politicaAssinaturaPBAD = new PoliticaAssinaturaCAdES(bytesPolitica);
			verificadorPdf.setPoliticaAssinaturaPadrao(new ByteArrayInputStream(bytesPolitica));
		} catch (Exception e) {
			throw new ExcecaoPDF("excecao.signer.pades.configurar.politica.assinatura.padrao", e);
		}
	}
	
	public StatusVerificacao verificarAssinatura(FileHandlerOutputStream arquivoAssinado) {
		// Public entry point. The result is built in the statusVerificacao field and that same
		// object is returned, so each call replaces the object a previous call returned from the
		// field.
		return processarArquivo(arquivoAssinado);
	}
	
	/**
	 * Valida o arquivo assinado informado
	 * 
	 * @param arquivoAssinado
	 * @return Status da validação
	 */
	private StatusVerificacao processarArquivo(FileHandlerOutputStream arquivoAssinado) {
		// A new result object for this call; handlers later add one status per field to its list.
		statusVerificacao = new StatusVerificacao(PadraoAssinaturaEnum.PDF);
		PDDocument documento;
		
		try {
			// When opening fails, abrirDocumento has already replaced statusVerificacao through
			// criarStatusErro with a single error status. Returning the field here therefore
			// returns that error, not the empty result created above.
			documento = abrirDocumento(arquivoAssinado);
		} catch (ExcecaoPDF e) {
			return statusVerificacao;
		}
		
		// The field at index i is reported as revision i+1. If the AcroForm cannot be read the
		// list is empty, and the whole document is reported as INVALIDO with the
		// missing-signature-structure key.
		List<CampoAssinaturaPDF> camposAssinatura = listarCamposAssinatura(documento);
		if (camposAssinatura.isEmpty()) {
			criarStatusErro("erro.estrutura.assinatura.ausente", StatusVerificacaoEnum.INVALIDO);
			fecharDocumento(documento);
			return statusVerificacao;
		}
		
		try {
		// Without a /DSS both dictionaries are null. The validators are still built with the null
		// DSS, and the per-signature VRI lookup below is skipped.
		COSDictionary dicionarioDSS = obterDicionarioDSS(documento);
		COSDictionary dicionarioVRI = obterDicionarioVRI(dicionarioDSS);
		
		// The validators are rebuilt for each document, so the certificates, CRLs and OCSP answers
		// they gather come only from this file's DSS.
		inicializarValidadores(dicionarioDSS);
		this.dicionarioVRI = dicionarioVRI;
		
		// Every signature status records this page count as its number of pages.
		int ultimaPagina = documento.getNumberOfPages();
		
		// Itera sobre os campos de assinatura em ordem reversa
		for (int i = camposAssinatura.size() - 1; i >= 0; i--) {
			// Going from the last field to the first lets a valid document timestamp
			// (ETSI.RFC3161) set dataInformada before the older signatures are checked, so its
			// time becomes their certified reference date. Each handler inserts at index 0, so the
			// list ends up in field order: for fields A, B, C, C is inserted first, then B before
			// it, then A, which gives A, B, C.
			CampoAssinaturaPDF campoAssinatura = camposAssinatura.get(i);
			
			// Limpa as datas
			dataDeReferencia = null;
			dataCertificada = null;
			
			String subFiltro = campoAssinatura.subFiltro;
			FileHandlerOutputStream conteudo = campoAssinatura.conteudo;
			COSDictionary dicionario = null;
			if (dicionarioVRI != null) {
				// The VRI entry is looked up by the field's chaveVri. A key that is not present
				// gives null, and the validators then run without per-signature VRI data.
				dicionario = (COSDictionary)dicionarioVRI.getDictionaryObject(campoAssinatura.chaveVri);
			}
			
			// calcularHashIntervalos reads this shared array as start1, length1, start2, length2,
			// so it must hold this field's ranges before any handler hashes the file.
			intervalosAssinatura = campoAssinatura.intervalos;
			
			// Both PAdES subfilters get a StatusAssinaturaPAdES inside verificarAssinaturaPadrao;
			// PBAD.PAdES also takes its policy from the LPA by OID.
			if ("PBAD.PAdES".equals(subFiltro) || "ETSI.CAdES.detached".equals(subFiltro)) { // PAdES ou CAdES Básicas
				verificarAssinaturaPadrao(arquivoAssinado, i, ultimaPagina, conteudo, campoAssinatura, dicionario);
				
			} else if ("adbe.pkcs7.detached".equals(subFiltro)) { // PKCS7 Básico
				// Same handler as above. Inside it, this subfilter gets a plain
				// StatusAssinaturaPDF with the PDF standard and the basic PDF policy instead of a
				// PAdES status.
				verificarAssinaturaPadrao(arquivoAssinado, i, ultimaPagina, conteudo, campoAssinatura, dicionario);
				
			} else if ("adbe.pkcs7.sha1".equals(subFiltro)) { // PKCS7 Avançado
				// Here the content embedded in the CMS is compared byte for byte with a SHA-1
				// digest of the byte ranges, which is how this subfilter carries the document
				// hash.
				verificarAssinaturaPkcs7(arquivoAssinado, i, ultimaPagina, conteudo, campoAssinatura, dicionario);
				
			} else if ("adbe.x509.rsa_sha1".equals(subFiltro)) { // Assinatura simples
				// The raw field contents are passed as bytes; the RSA handler parses them as a DER
				// OCTET STRING holding the RSA signature value.
				verificarAssinaturaRsa(arquivoAssinado, i, ultimaPagina, conteudo.getData(), campoAssinatura);
				
			} else if ("ETSI.RFC3161".equals(subFiltro)) { // Carimbo do tempo
				// A document timestamp that ends valid here updates dataInformada, which the
				// iterations for older fields read afterwards.
				verificarCarimboDocumento(arquivoAssinado, i, conteudo, campoAssinatura, dicionario);
				
			} else { // Formato não suportado
				// The status starts as VALIDO and setStatus lowers it to INVALIDO with the
				// unsupported-format key. A missing-chain status is attached so the entry still
				// carries a chain result.
				StatusAssinaturaPDF status = new StatusAssinaturaPDF(StatusVerificacaoEnum.VALIDO);
				setStatus("erro.formato.nao.suportado", status, null, StatusVerificacaoEnum.INVALIDO, "");
				setStatusCadeiaAusente(status, "erro.cadeia.invalida.ausente.estrutura", true);
				statusVerificacao.getStatusAssinaturas().add(0, status);
			}
			
			if (conteudo != null) {
				// Releases this field's content once its handler has finished with it.
				conteudo.closeQuietly();
			}
			
		}
		} finally {
			// The document and the temporary file are closed even when a handler throws; the
			// exception still reaches the caller afterwards, since there is no catch.
			fecharDocumento(documento);
		}
		return statusVerificacao;
	}
	
	/**
	 * Fecha o documento utilizado e os arquivos temporários
	 * 
	 * @param documento
	 */
	private void fecharDocumento(PDDocument documento) {
		try {
			// The steps run in order inside one catch that discards every exception, so a failure
			// in one step skips the steps after it. A temporary file that cannot be deleted now is
			// marked for deletion when the JVM exits.
			documento.close();
			arquivoTemporarioAcesso.close();
			if (!arquivoTemporario.delete()) {
				arquivoTemporario.deleteOnExit();
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Valida uma única assinatura do arquivo assinado informado
	 * 
	 * @param arquivoAssinado
	 * @param campoAssinatura
	 * @param i
	 * @param ultimaPagina
	 */
	private void verificarAssinaturaUnica(FileHandlerOutputStream arquivoAssinado, CampoAssinaturaPDF campoAssinatura, int i, int ultimaPagina) {
		// Limpa as datas
		dataDeReferencia = null;
		dataCertificada = null;
		
		// Does for a single field what the loop body of processarArquivo does: resets the dates,
		// picks the VRI entry, sets the byte ranges, dispatches on the subfilter and closes the
		// content. statusVerificacao, dicionarioVRI and the validators must already be prepared by
		// a verification in progress.
		String subFiltro = campoAssinatura.subFiltro;
		FileHandlerOutputStream conteudo = campoAssinatura.conteudo;
		COSDictionary dicionario = null;
		if (dicionarioVRI != null) {
			dicionario = (COSDictionary)dicionarioVRI.getDictionaryObject(campoAssinatura.chaveVri);
		}
		
		intervalosAssinatura = campoAssinatura.intervalos;
		
		if ("PBAD.PAdES".equals(subFiltro) || "ETSI.CAdES.detached".equals(subFiltro)) { // PAdES ou CAdES Básicas
			verificarAssinaturaPadrao(arquivoAssinado, i, ultimaPagina, conteudo, campoAssinatura, dicionario);
			
		} else if ("adbe.pkcs7.detached".equals(subFiltro)) { // PKCS7 Básico
			verificarAssinaturaPadrao(arquivoAssinado, i, ultimaPagina, conteudo, campoAssinatura, dicionario);
			
		} else if ("adbe.pkcs7.sha1".equals(subFiltro)) { // PKCS7 Avançado
			verificarAssinaturaPkcs7(arquivoAssinado, i, ultimaPagina, conteudo, campoAssinatura, dicionario);
			
		} else if ("adbe.x509.rsa_sha1".equals(subFiltro)) { // Assinatura simples
			verificarAssinaturaRsa(arquivoAssinado, i, ultimaPagina, conteudo.getData(), campoAssinatura);
			
		} else if ("ETSI.RFC3161".equals(subFiltro)) { // Carimbo do tempo
			verificarCarimboDocumento(arquivoAssinado, i, conteudo, campoAssinatura, dicionario);
			
		} else { // Formato não suportado
			StatusAssinaturaPDF status = new StatusAssinaturaPDF(StatusVerificacaoEnum.VALIDO);
			setStatus("erro.formato.nao.suportado", status, null, StatusVerificacaoEnum.INVALIDO, "");
			setStatusCadeiaAusente(status, "erro.cadeia.invalida.ausente.estrutura", true);
			statusVerificacao.getStatusAssinaturas().add(0, status);
		}
		
		if (conteudo != null) {
			conteudo.closeQuietly();
		}
	}
	
	/**
	 * Verifica uma assinatura de carimbo do tempo de documento
	 * 
	 * @param arquivoAssinado
	 * @param i
	 * @param conteudo
	 * @param campoAssinatura
	 * @param dicionario
	 */
	private void verificarCarimboDocumento(FileHandlerOutputStream arquivoAssinado, int i, FileHandlerOutputStream conteudo, CampoAssinaturaPDF campoAssinatura, COSDictionary dicionario) {
		// Document timestamps get their own status type but use the same revision numbering as
		// signatures (index plus one).
		StatusCarimboDocumentoPDF status = new StatusCarimboDocumentoPDF(StatusVerificacaoEnum.VALIDO);
		status.setPadraoAssinatura(PadraoAssinaturaEnum.PDF);
		status.setFiltro(campoAssinatura.filtro);
		status.setSubFiltro(campoAssinatura.subFiltro);
		status.setRevisao(i + 1);
		
		PoliticaAssinaturaCarimboDocumento politica = this.politicaCarimbo;
		// Points the certificate, OCSP and CRL validators at the timestamp policy loaded in
		// inicializar, so the TSA certificate is checked under its rules and not under a signature
		// policy.
		configurarValidadores(politica);
		
		// Read before this timestamp is processed, so it holds the time of the last valid document
		// timestamp handled so far, if there is one.
		boolean daDataInformada = dataInformada != null;
		
		try {
			// The whole field content is parsed as a timestamp token and the handle is closed at
			// once. A parse failure goes to the catch below and marks the entry
			// INVALIDO_NAO_INTEGRO.
			Carimbo carimbo = new Carimbo(conteudo.getInputStream());
			conteudo.close();
			
			status.setCarimbo(carimbo);
			// Must run before the date choice below, which checks whether the status is still
			// VALIDO after the hash and integrity checks.
			verificarHashCarimbo(arquivoAssinado, status, carimbo);
			
			X509Certificado certificado = carimbo.getCertificado();
			
			// The reference date is chosen in one of three ways. A newer valid document timestamp
			// wins and is CERTIFICADA; otherwise a token that passed its checks supplies its own
			// time as DECLARADA; otherwise the current time is used as ATUAL. Example: with no
			// newer timestamp and a matching hash, dataDeReferencia becomes the token's time.
			if (daDataInformada) {
				dataDeReferencia 	= dataInformada;
				dataCertificada 	= dataInformada;
				
				status.setDataReferenciaVerificacao(dataInformada);
				status.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.CERTIFICADA);
			} else if (status.getStatusVerificacao() == StatusVerificacaoEnum.VALIDO) {
				if (certificado != null) {
					// An expired TSA certificate only adds an info message; setStatus receives no
					// new verification state here.
					if (certificado.getDataTermino().before(new Date())) {
						setStatus("info.carimbo.expirado", status, null, null);
					}
				}
				
				dataDeReferencia 	= carimbo.getDataCarimbo();
				dataCertificada 	= carimbo.getDataCarimbo();
				
				status.setDataReferenciaVerificacao(dataDeReferencia);
				status.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.DECLARADA);
			} else {
				dataDeReferencia = new Date();
				status.setDataReferenciaVerificacao(dataDeReferencia);
				status.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.ATUAL);
			}
			
			// Rebuilds verificadorCadeia for this timestamp status with the certificates, OCSP and
			// CRL data gathered. It must run before the call below, which uses that field.
			verificarCadeiaCertificados(dicionario, status, certificado);
			
			if (certificado != null) {
				// No policy is passed for the document timestamp chain, unlike signature chains.
				this.verificadorCadeia.verificarCadeia(certificado, null);
			} else {
				setStatusCadeiaAusente(status, "erro.cadeia.invalida.certificado.ausente", false);
			}
			
			// Only a timestamp that is still VALIDO or VALIDO_COM_ALERTA after the chain check
			// becomes the certified date for older fields. An invalid one leaves dataInformada as
			// it was.
			if (status.getStatusVerificacao() == StatusVerificacaoEnum.VALIDO || status.getStatusVerificacao() == StatusVerificacaoEnum.VALIDO_COM_ALERTA) {
				this.dataInformada = carimbo.getDataCarimbo();
				status.setDataInstanteAssinatura(this.dataInformada);
			}
			
			// Inserted at the front like every other entry, which keeps the final list in field
			// order.
			statusVerificacao.getStatusAssinaturas().add(0, status);
			
		} catch (Exception e) {
			// Any exception from parsing, hashing or chain checking ends here. The entry becomes
			// INVALIDO_NAO_INTEGRO with an absent chain, and dataInformada is not changed.
			setStatus("erro.carimbo.estrutura", status, e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
			setStatusCadeiaAusente(status, "erro.cadeia.invalida.ausente.estrutura", true);
			statusVerificacao.getStatusAssinaturas().add(0, status);
		}
	}
	
	/**
	 * Verifica o Hash do carimbo do documento
	 * 
	 * @param arquivoAssinado
	 * @param status
	 * @param carimbo
	 */
	private void verificarHashCarimbo(FileHandlerOutputStream arquivoAssinado, StatusCarimboDocumentoPDF status, Carimbo carimbo) {
		try {
			byte[] hashCalculado;
			// Each hash pass opens its own stream over the signed file, because
			// calcularHashIntervalos skips from the stream's start to the ranges.
			try (InputStream inputStream = arquivoAssinado.getInputStream()) {
				// The token's hash algorithm name goes to the BC provider and this field's byte
				// ranges are hashed. The result must match the hash inside TSTInfo byte for byte,
				// or the entry becomes INVALIDO_NAO_INTEGRO.
				hashCalculado = calcularHashIntervalos(inputStream, carimbo.getTSTInfo().getAlgoritmoHash().toString());
			}
			
			byte[] hashEsperado = carimbo.getTSTInfo().getHash();
			if (!Arrays.equals(hashEsperado, hashCalculado)) {
				setStatus("erro.carimbo.hash.assinatura.diferente", status, null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
			}
			
			// The hash from the token is stored even when it did not match the computed one.
			status.setHashDocumentoOriginal(hashEsperado);
		} catch (NoSuchAlgorithmException e) {
			// An unknown algorithm or a missing BC provider makes the entry INVALIDO, and a read
			// error makes it INVALIDO_NAO_INTEGRO. In all three cases the integrity check below
			// still runs.
			setStatus("erro.carimbo.assinatura.invalida.parametro.verificacao.algoritmo", status, e, StatusVerificacaoEnum.INVALIDO);
		} catch (NoSuchProviderException e) {
			setStatus("erro.carimbo.assinatura.invalida.parametro.verificacao.provider", status, e, StatusVerificacaoEnum.INVALIDO);
		} catch (IOException e) {
			setStatus("erro.carimbo.calcular.hash.conteudo", status, e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
		}
		
		VerificadorCarimbo verificador = new VerificadorCarimbo();
		// A result ranked past VALIDO_COM_ALERTA in the enum order from the token's own integrity
		// check marks the document timestamp INVALIDO_NAO_INTEGRO. An alert from that check is not
		// carried over.
		if (verificador.verificarIntegridadeCarimbo(carimbo).getStatusVerificacao().ordinal() > StatusVerificacaoEnum.VALIDO_COM_ALERTA.ordinal()) {
			setStatus("erro.carimbo.assinatura.invalida.nao.integra", status, null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
		}
		
		// The algorithms are recorded whatever the outcome of the checks above.
		status.setAlgoritmoAssinatura(carimbo.getAlgAssinatura());
		status.setAlgoritmoHash(carimbo.getAlgHash());
	}
	
	/**
	 * Verifica uma assinatura RSA simples
	 * 
	 * @param arquivoAssinado
	 * @param i
	 * @param ultimaPagina
	 * @param conteudo
	 * @param campoAssinatura
	 */
	private void verificarAssinaturaRsa(FileHandlerOutputStream arquivoAssinado, int i, int ultimaPagina, byte[] conteudo, CampoAssinaturaPDF campoAssinatura) {
		// RSA signatures use the basic PDF policy loaded in inicializar for the certificate, OCSP
		// and CRL checks.
		configurarValidadores(this.politicaPdfBasica);
		
		StatusAssinaturaSimples status = new StatusAssinaturaSimples(StatusVerificacaoEnum.VALIDO);
		// When chain checking is on, this also loads validadorCertificados and validadorLCR with
		// this signer's chain, which the block further down reads.
		X509Certificado certificado = obterCertificadoAssinatura(campoAssinatura, status);
		
		if (certificado != null) {
			// A null DigestInfo means decryption or parsing failed and setStatus has already
			// recorded the reason, so the hash is not compared.
			DigestInfo digestInfo = decifrarDigestInfo(conteudo, status, certificado);
			if (digestInfo != null) {
				verificarHashRsa(arquivoAssinado, status, digestInfo);
			}
		} else {
			setStatusCadeiaAusente(status, "erro.cadeia.invalida.certificado.ausente", false);
		}
		
		// The detailed StatusAssinaturaSimples is merged into a plain PDF status by
		// preencherStatusAssinatura, which copies its messages, hash and algorithms.
		StatusAssinaturaPDF statusFinal = new StatusAssinaturaPDF(StatusVerificacaoEnum.VALIDO);
		statusFinal.setPadraoAssinatura(PadraoAssinaturaEnum.PDF);
		preencherStatusAssinatura(statusFinal, status, campoAssinatura, ultimaPagina, i);
		
		// Passing true treats the RSA signature as having no timestamp, so the reference date is
		// dataInformada, else the declared signing time, else now.
		definirDataReferencia(statusFinal, true);
		
		if (certificado != null) {
			// verificadorCadeia is replaced for this status. It receives a configured
			// VerificadorCadeia only when the context has chain checking turned on.
			verificadorCadeia = new VerificacaoCadeia(statusFinal, contextoVerificacao);
			
			if (contextoVerificacao.isVerificarCadeia()) {
				// These are the lists obterCertificadoAssinatura filled. They are handed to
				// in-memory caches and then cleared, so the next signature starts from empty
				// validator lists.
				List<X509Certificado> certificados = validadorCertificados.chain;
				List<X509LCR> lcrs = validadorLCR.lcrs;
				
				VerificadorCadeia verificador = new VerificadorCadeia(new CacheX509LCREmMemoria(lcrs), new CacheX509CertificadoEmMemoria(certificados));
				verificador.setACsNaoConfiaveis(contextoVerificacao.getAcNaoConfiaveis());
				verificador.setConfiaveis(contextoVerificacao.getConfiaveis());
				verificador.setACsConfiaveis(contextoVerificacao.getACsConfiaveis());
				verificador.setValidarRevogacao(contextoVerificacao.isVerificarRevogacao());
				// AIA fetching is turned off, so issuer certificates are not downloaded from the
				// URLs inside certificates.
				verificador.setObterCertificadosPorAIA(false);
			
				lcrs.clear();
				certificados.clear();
				
				verificadorCadeia.setVerificador(verificador);
			}
			
			// With a null subfilter, obterPoliticaBasica supplies the basic PDF policy for this
			// chain check.
			verificadorCadeia.verificarCadeia(certificado, obterPoliticaBasica(statusFinal, null));
		}
		
		// Front insertion, as for every field.
		statusVerificacao.getStatusAssinaturas().add(0, statusFinal);
	}
	
	/**
	 * Obtém o certificado do signatário de uma assinatura RSA simples
	 * 
	 * @param campoAssinatura
	 * @param status
	 * @return Certificado do signatário
	 */
	private X509Certificado obterCertificadoAssinatura(CampoAssinaturaPDF campoAssinatura, StatusAssinaturaSimples status) {
		try {
			X509Certificado certificado = campoAssinatura.certificado;
			List<X509Certificado> certificados = campoAssinatura.certificadosCadeia;
	
			// With no certificate, the absent-chain status is recorded here and null is returned,
			// so the caller skips decryption.
			if (certificado == null) {
				setStatusCadeiaAusente(status, "erro.cadeia.invalida.certificado.ausente", false);
			} else if (contextoVerificacao.isVerificarCadeia()) {
				// When the field carries no chain, validadorCertificados builds one from the
				// signer certificate and its chain list replaces the empty one. Either way the CRL
				// validator receives the chain and the signer, which verificarAssinaturaRsa reads
				// later.
				if (certificados.isEmpty()) {
					validadorCertificados.certificate = certificado;
					validadorCertificados.setStatus(status, null);
					certificados = validadorCertificados.chain;
				}
		
				validadorLCR.certificates = certificados;
				validadorLCR.signerCert = certificado;
			}
		
			return certificado;
		} catch (NullPointerException e) {
			setStatusCadeiaAusente(status, "erro.cadeia.invalida.certificado.ausente", false);
			return null;
		} catch (Exception e) {
			setStatusCadeiaAusente(status, "erro.cadeia.invalida.ausente.estrutura", true);
			return null;
		}
	}
	
	/**
	 * Verifica o hash em uma assinatura RSA simples
	 * 
	 * @param arquivoAssinado
	 * @param status
	 * @param digestInfo
	 */
	private void verificarHashRsa(FileHandlerOutputStream arquivoAssinado, StatusAssinaturaSimples status, DigestInfo digestInfo) {
		try {
			// The OID in the decrypted DigestInfo selects the hash algorithm; the signature
			// algorithm is then derived as RSA with that hash.
			AlgoritmoHash algoritmoHash = AlgoritmoHash.getAlgoritmo(digestInfo.getAlgorithmId().getAlgorithm().getId());
			status.setAlgoritmoHash(algoritmoHash);
			status.setAlgoritmoAssinatura(obterAlgoritmoAssinatura(algoritmoHash));
			
			byte[] hashCalculado;
			try (InputStream inputStream = arquivoAssinado.getInputStream()) {
				// The same byte ranges are hashed with the algorithm the signer declared.
				hashCalculado = calcularHashIntervalos(inputStream, algoritmoHash.toString());
			}
			// The computed hash, not the one recovered from the signature, is stored as the
			// document hash.
			status.setHashDocumentoOriginal(hashCalculado);
			
			byte[] hashAssinado = digestInfo.getDigest();
			
			// The two digests are compared byte for byte. On a mismatch the entry becomes
			// INVALIDO_NAO_INTEGRO while keeping the algorithms set above.
			if (!Arrays.equals(hashCalculado, hashAssinado)) {
				setStatus("erro.assinatura.invalida.nao.integra", status, null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
			}
		} catch (NoSuchAlgorithmException e) {
			setStatus("erro.assinatura.invalida.parametro.verificacao.algoritmo", status, e, StatusVerificacaoEnum.INVALIDO);
		} catch (NoSuchProviderException e) {
			setStatus("erro.assinatura.invalida.parametro.verificacao.provider", status, e, StatusVerificacaoEnum.INVALIDO);
		} catch (IOException e) {
			setStatus("erro.assinatura.calcular.hash.documento", status, e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
		}
	}
	
	/**
	 * Retorna o algoritmo de assinatura associado a um determinado algoritmo de hash
	 * 
	 * @param algoritmoHash
	 * @return Algoritmo de assinatura
	 */
	private static AlgoritmoAssinatura obterAlgoritmoAssinatura(AlgoritmoHash algoritmoHash) {
		// Example: SHA256 maps to SHA256 with RSA. Any hash other than the three listed falls back
		// to SHA1 with RSA.
		switch (algoritmoHash) {
		case SHA1:
			return AlgoritmoAssinatura.SHA1_WITH_RSA_ENCRYPTION;
		case SHA256:
			return AlgoritmoAssinatura.SHA256_WITH_RSA_ENCRYPTION;
		case SHA512:
			return AlgoritmoAssinatura.SHA512_WITH_RSA_ENCRYPTION;
		default:
			return AlgoritmoAssinatura.SHA1_WITH_RSA_ENCRYPTION;
		}
	}
	
	/**
	 * Decifra o DigestInfo de uma assinatura RSA com a chave pública do certificado do signatário
	 * 
	 * @param conteudo
	 * @param status 
	 * @param certificado 
	 * @return DigestInfo decifrado
	 */
	private DigestInfo decifrarDigestInfo(byte[] conteudo, StatusAssinaturaSimples status, X509Certificado certificado) {
		DigestInfo digestInfo = null;
		try {
			// The contents must be a single ASN.1 object of type DER OCTET STRING; any other type
			// raises ClassCastException, which is reported as a structure error.
			ASN1InputStream asn1InputStream = new ASN1InputStream(new ByteArrayInputStream(conteudo));
			
			// The public-key RSA operation with PKCS#1 v1.5 padding recovers the DigestInfo block
			// the signer produced with the private key. It needs the BouncyCastle provider
			// registered under the name BC.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
			cipher.init(Cipher.DECRYPT_MODE, certificado.getX509Certificate().getPublicKey());
			byte[] digestInfoDecifrado = cipher.doFinal(((DEROctetString)asn1InputStream.readObject()).getOctets());
			asn1InputStream.close();
			
			// The recovered bytes must form an ASN.1 SEQUENCE to build a DigestInfo; anything else
			// raises ClassCastException again.
			asn1InputStream = new ASN1InputStream(digestInfoDecifrado);
			digestInfo = new DigestInfo((ASN1Sequence)asn1InputStream.readObject());
			asn1InputStream.close();
		} catch (InvalidKeyException e) {
			// Key, algorithm, provider and padding-mode problems give INVALIDO. A bad block size
			// or bad padding (for example a signature made with another key) and parse errors give
			// INVALIDO_NAO_INTEGRO. Every error path leaves digestInfo null.
			setStatus("erro.assinatura.invalida.parametro.verificacao.certificado", status, e, StatusVerificacaoEnum.INVALIDO);
		} catch (NoSuchAlgorithmException e) {
			setStatus("erro.assinatura.invalida.parametro.verificacao.algoritmo", status, e, StatusVerificacaoEnum.INVALIDO);
		} catch (NoSuchProviderException e) {
			setStatus("erro.assinatura.invalida.parametro.verificacao.provider", status, e, StatusVerificacaoEnum.INVALIDO);
		} catch (NoSuchPaddingException e) {
			setStatus("erro.assinatura.invalida.parametro.verificacao.algoritmo", status, e, StatusVerificacaoEnum.INVALIDO);
		} catch (IllegalBlockSizeException e) {
			setStatus("erro.assinatura.invalida.nao.integra", status, e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
		} catch (BadPaddingException e) {
			setStatus("erro.assinatura.invalida.nao.integra", status, e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
		} catch (IOException e) {
			setStatus("erro.assinatura.invalida.estrutura", status, e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
		} catch (ClassCastException e) {
			setStatus("erro.assinatura.invalida.estrutura", status, e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
		}
		
		return digestInfo;
	}

	/**
	 * Valida uma assinatura PKCS7
	 *  
	 * @param arquivoAssinado
	 * @param i
	 * @param ultimaPagina
	 * @param conteudo
	 * @param campoAssinatura
	 * @param dicionario
	 */
	private void verificarAssinaturaPkcs7(FileHandlerOutputStream arquivoAssinado, int i, int ultimaPagina, FileHandlerOutputStream conteudo, CampoAssinaturaPDF campoAssinatura, COSDictionary dicionario) {
		// The inner CMS verifier checks the signature, then the content it carries is compared
		// with a SHA-1 digest of this field's byte ranges.
		StatusAssinaturaAbstract statusAssinatura = validarHashAssinatura(arquivoAssinado, conteudo);
		StatusAssinaturaPDF statusFinal = new StatusAssinaturaPDF(StatusVerificacaoEnum.VALIDO);
		statusFinal.setPadraoAssinatura(PadraoAssinaturaEnum.PDF);
		preencherStatusAssinatura(statusFinal, statusAssinatura, campoAssinatura, ultimaPagina, i);
		
		// With a null subfilter this is normally the basic PDF policy, and it configures the
		// validators before any timestamp or chain check.
		PoliticaAssinaturaPDFBasica politica = obterPoliticaBasica(statusFinal, null);
		configurarValidadores(politica);
		
		// Only the first signature timestamp found by the inner verifier is checked. Its outcome
		// decides in definirDataReferencia whether its time or another date is used.
		boolean nenhumCarimbo = statusFinal.getStatusCarimbosAssinatura().isEmpty();
		if (!nenhumCarimbo) {
			verificarCarimboAssinatura(statusFinal, dicionario, politica);
		}
		
		definirDataReferencia(statusFinal, nenhumCarimbo);
		
		// Policy validity dates are checked only for a PAdES status that carries a policy entry.
		if (statusFinal instanceof StatusAssinaturaPAdES) {
			StatusAssinaturaPAdES statusPades = (StatusAssinaturaPAdES)statusFinal;
			if (statusPades.getStatusPoliticaAssinatura() != null) {
				verificarValidadePolitica(statusPades);
			}
		}
		
		// verificadorCadeia is rebuilt for statusFinal here; the call below depends on that.
		verificarCadeiaCertificados(dicionario, statusFinal, statusFinal.getCertificadoSignatario());
		
		X509Certificado certificado = statusFinal.getCertificadoSignatario();
		if (certificado != null) {
			verificadorCadeia.verificarCadeia(certificado, politica);
		}
		
		statusVerificacao.getStatusAssinaturas().add(0, statusFinal);
	}

	/**
	 * Define a data de referência para a validação
	 * 
	 * @param statusFinal
	 * @param nenhumCarimbo
	 */
	private void definirDataReferencia(StatusAssinaturaPDF statusFinal, boolean nenhumCarimbo) {
		// The short-circuit keeps get(0) from running when there is no timestamp. With a
		// timestamp, the fallback runs only when its status ordinal is above 1, so a timestamp in
		// one of the first two states keeps the date verificarCarimboAssinatura chose. The
		// fallback order is dataInformada as CERTIFICADA with an info message, then the declared
		// signing time as DECLARADA, then now as ATUAL.
		if (nenhumCarimbo || statusFinal.getStatusCarimbosAssinatura().get(0).getStatusVerificacao().ordinal() > 1) {
			if (dataInformada != null) {
				statusFinal.setDataReferenciaVerificacao(dataInformada);
				statusFinal.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.CERTIFICADA);
				
				setStatus("info.assinatura.carimbo.documento", statusFinal, null, null);
				
				dataDeReferencia = dataInformada;
				dataCertificada	 = dataInformada;
			} else if (statusFinal.getDataInstanteAssinatura() != null) {
				dataDeReferencia = statusFinal.getDataInstanteAssinatura();
				
				statusFinal.setDataReferenciaVerificacao(dataDeReferencia);
				statusFinal.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.DECLARADA);
			} else {
				dataDeReferencia = new Date();
				statusFinal.setDataReferenciaVerificacao(dataDeReferencia);
				statusFinal.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.ATUAL);
			}
		}
		
		// Runs in every case, so the chain and CRL manager checks at whatever dataDeReferencia
		// holds, including a date set earlier by the timestamp check.
		gerenciadorDeCadeiaELCR.setDataDeVerificacao(dataDeReferencia);
	}

	/**
	 * Valida o hash de uma assinatura
	 * 
	 * @param arquivoAssinado
	 * @param conteudo
	 * @return Status da validação
	 */
	private StatusAssinaturaAbstract validarHashAssinatura(FileHandlerOutputStream arquivoAssinado, FileHandlerOutputStream conteudo) {
		// Runs the inner CMS verifier on the field contents; only the first signature status it
		// returns is used.
		StatusVerificacao verificacao = verificadorPdf.verificarAssinatura(conteudo);
		StatusAssinaturaAbstract status = verificacao.getStatusAssinaturas().get(0);
		
		// Move um possível erro de estrutura para o início da lista de erros
		int i = status.getRetornoErros().getListaDeChaves().indexOf("erro.estrutura.assinatura");
		// Example: with errors [X, structure, Y], the structure error at index 1 moves to the
		// front, giving [structure, X, Y]. An error already at index 0, or no such error, leaves
		// the list unchanged.
		if (i != -1 && i != 0) {
			ChaveDescricao erro = status.getRetornoErros().getListaDeMensagens().remove(i);
			status.getRetornoErros().getListaDeMensagens().add(0, erro);
		}
		
		try {
			DocumentReader leitorDocumento = new DocumentReader();
			InputStream inputStream = conteudo.getInputStream();
			// The CMS is parsed again to reach its encapsulated content, which is stored as the
			// original document hash below.
			DadosCMS cms = new DadosCMS(inputStream, false);
			InputStream documento = null;
			if (cms.hasSignedContent) {
				documento = cms.contentFile.getInputStream();
				cms.release();
			}
			
			// For this subfilter the stored value is the signed content itself, which the check
			// below expects to equal the SHA-1 digest of the byte ranges.
			status.setHashDocumentoOriginal(IOUtils.toByteArray(documento));
			inputStream.close();
			
			// Calcula o hash novamente para ser comparado com o hash que a validação retornou
			if (status.getStatusVerificacao() != StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO) {
				InputStream stream = arquivoAssinado.getInputStream();
				byte[] hashCalculado = calcularHashIntervalos(stream, "SHA1");
				stream.close();
				
				// Verifica se o hash calculado é igual ao hash retornado pela validação
				if (!Arrays.equals(hashCalculado, status.getHashDocumentoOriginal())) {
					// Set directly instead of through setStatus, with a fixed Portuguese
					// description added to the error list.
					status.setStatusVerificacao(StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
					status.getRetornoErros().addMensagem(new ChaveDescricao("erro.assinatura.invalida.nao.integra", "A assinatura não é válida e nem íntegra"));
				}
			}
		} catch (Exception e) {
			// A failure while reading the content or hashing gives the hash-calculation error,
			// unless the status is already INVALIDO_NAO_INTEGRO.
			if (status.getStatusVerificacao() != StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO) {
				setStatus("erro.assinatura.calcular.hash.documento", status, e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
			}
		}
		
		return status;
	}

	/**
	 * Valida uma assinatura PAdES, CAdES ou PKCS7 básica
	 * 
	 * @param arquivoAssinado
	 * @param i
	 * @param ultimaPagina
	 * @param conteudo
	 * @param campoAssinatura
	 * @param dicionario
	 */
	private void verificarAssinaturaPadrao(FileHandlerOutputStream arquivoAssinado, int i, int ultimaPagina, FileHandlerOutputStream conteudo, CampoAssinaturaPDF campoAssinatura, COSDictionary dicionario) {
		String subFiltro = campoAssinatura.subFiltro;
		
		StatusAssinaturaPDF statusFinal = null;
		// Only adbe.pkcs7.detached gets a plain PDF status. PBAD.PAdES and ETSI.CAdES.detached get
		// a PAdES status, which the policy-version branch further down casts to.
		if ("adbe.pkcs7.detached".equals(subFiltro)) {
			statusFinal = new StatusAssinaturaPDF(StatusVerificacaoEnum.VALIDO);
			statusFinal.setPadraoAssinatura(PadraoAssinaturaEnum.PDF);
		} else {
			statusFinal = new StatusAssinaturaPAdES(StatusVerificacaoEnum.VALIDO);
			statusFinal.setPadraoAssinatura(PadraoAssinaturaEnum.PADES);
		}
		
		// The LPA and policy validators check at the time of a newer valid document timestamp when
		// there is one, otherwise at the current time.
		Date data = null;
		if (dataInformada != null) {
			data = dataInformada;
		} else {
			data = new Date();
		}
		
		// Configura e valida a LPA
		validadorLPA.setVerificationDate(data);
		// After verificar, the validator exposes the LPA it read from the DSS in lpaArtifact; it
		// is used only when isConcluido reports success.
		validadorLPA.verificar(statusFinal, dicionario);
		LPA lpa = validadorLPA.lpaArtifact;
		
		// Configura e valida o LPA Signature
		validadorLpaAssinatura.definirData(dataInformada != null ? dataInformada : null);
		validadorLpaAssinatura.lpa = (validadorLPA.isConcluido() ? lpa : this.lpa); // Não utilizar uma LPA inválida
		validadorLpaAssinatura.validar(statusFinal, dicionario);
		
		// Configura e valida a Política de Assinatura
		validadorPoliticaAssinatura.setVerificationDate(data);
		validadorPoliticaAssinatura.lpa = (validadorLPA.isConcluido() ? lpa : this.lpa); // Não utilizar uma LPA inválida
		validadorPoliticaAssinatura.verificar(statusFinal, dicionario);
		PoliticaAssinatura politicaAssinatura = validadorPoliticaAssinatura.policy;
		
		// Se a LPA for válida e o LPA Signature for válido, utilizar a instância da LPA
		if (validadorLPA.isConcluido() && validadorLpaAssinatura.isValida()) {
			verificadorPdf.setLPA(lpa);
			
			// Se a Política de Assinatura for válida, substituir a política anterior da LPA
			if (validadorPoliticaAssinatura.isConcluido()) {
				InformacoesPolitica informacoes = lpa.getInformacoesPolitica(politicaAssinatura.getOid());
				informacoes.setPoliticaAssinatura(politicaAssinatura);
			}
		} else { // Caso contrário, utilizar a LPA padrão
			verificadorPdf.setLPA(this.lpa);
		}
		
		// The byte ranges are hashed with the CMS's own digest algorithm and handed to the inner
		// verifier together with the field contents.
		StatusAssinaturaAbstract status = obterStatusAssinatura(arquivoAssinado, conteudo);
		preencherStatusAssinatura(statusFinal, status, campoAssinatura, ultimaPagina, i);
		
		// Verifica os atributos obrigatórios para o verificador pela política
		PoliticaAssinaturaPDFBasica politica = obterPoliticaBasica(statusFinal, subFiltro);
		BrExtDSS atributosDSS = politica.getAtributosDSSObrigatoriosVerificacao();
		// If the policy requires an LPA, an LPA signature or a policy artifact in the DSS and the
		// matching validator did not find a usable one, the signature becomes INVALIDO. Each check
		// builds a PdfEntry holding only the attribute id and relies on contains to match it.
		if (atributosDSS != null) {
			if (!validadorLPA.isOk() && atributosDSS.mandatedEntries.contains(new PdfEntry(AttributeIds.DSS_LPA, null, null))) {
				setStatus("erro.assinatura.atributo.obrigatorio.ausente.lpaArtifact", statusFinal, null, StatusVerificacaoEnum.INVALIDO);
			}
			
			if (!validadorLpaAssinatura.temArtefato() && atributosDSS.mandatedEntries.contains(new PdfEntry(AttributeIds.DSS_LPA_SIGNATURE, null, null))) {
				setStatus("erro.assinatura.atributo.obrigatorio.ausente.lpaSignature", statusFinal, null, StatusVerificacaoEnum.INVALIDO);
			}
			
			if (!validadorPoliticaAssinatura.isOk() && atributosDSS.mandatedEntries.contains(new PdfEntry(AttributeIds.DSS_POLICY_ARTIFACT, null, null))) {
				setStatus("erro.assinatura.atributo.obrigatorio.ausente.policyArtifact", statusFinal, null, StatusVerificacaoEnum.INVALIDO);
			}	
		}
		
		// The validators are configured with the chosen policy only now, because that policy
		// depends on the LPA and policy steps above.
		configurarValidadores(politica);
		
		// Only the first signature timestamp is checked; the flag also tells definirDataReferencia
		// whether to fall back to another date.
		boolean nenhumCarimbo = statusFinal.getStatusCarimbosAssinatura().isEmpty();
		if (!nenhumCarimbo) {
			verificarCarimboAssinatura(statusFinal, dicionario, politica);
		}
		
		definirDataReferencia(statusFinal, nenhumCarimbo);
		
		// A non-zero policy version triggers the LPA date check, which casts statusFinal to the
		// PAdES status.
		if (politica.getVersao() != 0) {
			verificarValidadePolitica((StatusAssinaturaPAdES)statusFinal);
		}
		
		verificarCadeiaCertificados(dicionario, statusFinal, statusFinal.getCertificadoSignatario());
		
		X509Certificado certificado = statusFinal.getCertificadoSignatario();
		if (certificado != null) {
			verificadorCadeia.verificarCadeia(certificado, politica);
		} else {
			// Without a signer certificate no chain is checked and the absent-chain status is
			// recorded instead.
			setStatusCadeiaAusente(statusFinal, "erro.cadeia.invalida.certificado.ausente", false);
		}
	
		// Front insertion keeps the final list in field order.
		statusVerificacao.getStatusAssinaturas().add(0, statusFinal);
	}
	
	/**
	 * Configura as políticas de LPA, LPA Signature e Política de Assinatura
	 * 
	 * @param statusFinal
	 * @param dicionario
	 */
	private void configurarPoliticas(StatusAssinaturaPDF statusFinal, COSDictionary dicionario) {
		// The same LPA, LPA signature and policy sequence that verificarAssinaturaPadrao runs
		// inline, with the same date rule and the same choice of LPA for the inner verifier.
		Date data = null;
		if (dataInformada != null) {
			data = dataInformada;
		} else {
			data = new Date();
		}
		
		// Configura e valida a LPA
		validadorLPA.setVerificationDate(data);
		validadorLPA.verificar(statusFinal, dicionario);
		LPA lpa = validadorLPA.lpaArtifact;
		
		// Configura e valida o LPA Signature
		validadorLpaAssinatura.definirData(dataInformada != null ? dataInformada : null);
		validadorLpaAssinatura.lpa = (validadorLPA.isConcluido() ? lpa : this.lpa); // Não utilizar uma LPA inválida
		validadorLpaAssinatura.validar(statusFinal, dicionario);
		
		// Configura e valida a Política de Assinatura
		validadorPoliticaAssinatura.setVerificationDate(data);
		validadorPoliticaAssinatura.lpa = (validadorLPA.isConcluido() ? lpa : this.lpa); // Não utilizar uma LPA inválida
		validadorPoliticaAssinatura.verificar(statusFinal, dicionario);
		PoliticaAssinatura politicaAssinatura = validadorPoliticaAssinatura.policy;
		
		// Se a LPA for válida e o LPA Signature for válido, utilizar a instância da LPA
		if (validadorLPA.isConcluido() && validadorLpaAssinatura.isValida()) {
			verificadorPdf.setLPA(lpa);
			
			// Se a Política de Assinatura for válida, substituir a política anterior da LPA
			if (validadorPoliticaAssinatura.isConcluido()) {
				InformacoesPolitica informacoes = lpa.getInformacoesPolitica(politicaAssinatura.getOid());
				informacoes.setPoliticaAssinatura(politicaAssinatura);
			}
		} else { // Caso contrário, utilizar a LPA padrão
			verificadorPdf.setLPA(this.lpa);
		}
	}
	
	/**
	 * Verifica os atributos obrigatórios para o verificador pela política de assinatura
	 * 
	 * @param status
	 * @param politica
	 */
	private void verificarAtributosObrigatorios(StatusAssinaturaPDF status, PoliticaAssinaturaPDFBasica politica) {
		// The same mandatory DSS entry checks that verificarAssinaturaPadrao runs inline. The
		// result depends on the state left by the LPA, LPA signature and policy validators, so it
		// only holds after they ran for this signature.
		BrExtDSS atributosDSS = politica.getAtributosDSSObrigatoriosVerificacao();
		if (atributosDSS != null) {
			if (!validadorLPA.isOk() && atributosDSS.mandatedEntries.contains(new PdfEntry(AttributeIds.DSS_LPA, null, null))) {
				setStatus("erro.assinatura.atributo.obrigatorio.ausente.lpaArtifact", status, null, StatusVerificacaoEnum.INVALIDO);
			}
			
			if (!validadorLpaAssinatura.temArtefato() && atributosDSS.mandatedEntries.contains(new PdfEntry(AttributeIds.DSS_LPA_SIGNATURE, null, null))) {
				setStatus("erro.assinatura.atributo.obrigatorio.ausente.lpaSignature", status, null, StatusVerificacaoEnum.INVALIDO);
			}
			
			if (!validadorPoliticaAssinatura.isOk() && atributosDSS.mandatedEntries.contains(new PdfEntry(AttributeIds.DSS_POLICY_ARTIFACT, null, null))) {
				setStatus("erro.assinatura.atributo.obrigatorio.ausente.policyArtifact", status, null, StatusVerificacaoEnum.INVALIDO);
			}	
		}
	}

	/**
	 * Configura os validadores
	 * 
	 * @param politica
	 */
	private void configurarValidadores(PoliticaAssinaturaPDFBasica politica) {
		// The three validators read this policy during their later checks, so this must run before
		// verificarCadeiaCertificados or obterCertificadoAssinatura for each signature or
		// timestamp.
		validadorCertificados.setPolicy(politica);
		validadorOCSP.configurar(politica);
		validadorLCR.setPolicy(politica);
	}

	/**
	 * Verifica a validade da política de assinatura
	 * 
	 * @param statusFinal
	 */
	private void verificarValidadePolitica(StatusAssinaturaPAdES statusFinal) {
		// The LPA is loaded on demand. If loading fails, an alert is added and both date checks
		// are skipped.
		if (lpa == null) {
			try {
				lpa = GerenciadorLPA.getInstance(Padrao.PADES).getLPA(Padrao.PADES);
			} catch (Exception e) {
				setStatus("alerta.assinatura.lpa.obter", statusFinal, e, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
				return;
			}
		}
		
		String oidPolitica = statusFinal.getStatusPoliticaAssinatura().getOid();
		InformacoesPolitica informacoes = lpa.getInformacoesPolitica(oidPolitica);
		// Dates in the error parameters are formatted in UTC in an ISO-like pattern without a zone
		// suffix.
		SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		formatDate.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		// Verifica apenas se a política constar na LPA
		if (informacoes != null) {
			if (informacoes.getDataRevogacao() != null) {
				// Example: for a policy revoked at time R, a reference date after R makes the
				// signature INVALIDO with both dates as parameters. A reference date equal to R
				// passes, because after is strict.
				if (dataDeReferencia.after(informacoes.getDataRevogacao())) {
					setStatus("erro.assinatura.politica.assinatura.revogada", statusFinal, null, StatusVerificacaoEnum.INVALIDO, formatDate.format(dataDeReferencia), formatDate.format(informacoes.getDataRevogacao()));
				}
			}
		
			// Same strict comparison against the end of validity. The revocation and expiry checks
			// can both add an error.
			if (dataDeReferencia.after(informacoes.getFimValidade())) {
				setStatus("erro.assinatura.politica.assinatura.expirada", statusFinal, null, StatusVerificacaoEnum.INVALIDO, formatDate.format(dataDeReferencia), formatDate.format(informacoes.getFimValidade()));
			}
		}
	}
	
	/**
	 * Verifica o carimbo do tempo da assinatura
	 * 
	 * @param status
	 * @param dicionario
	 * @param politica 
	 */
	private void verificarCarimboAssinatura(StatusAssinaturaPDF status, COSDictionary dicionario, PoliticaAssinatura politica) {
		// Only the first timestamp on the signature is considered; any others are left out of this
		// check.
		StatusCarimbo statusCarimbo = status.getStatusCarimbosAssinatura().get(0);
		Carimbo carimbo = statusCarimbo.getCarimbo();
		
		if (carimbo != null) {
			// Obtém a data de referência para a verificação
			if (dataInformada != null) {
				dataDeReferencia 	= dataInformada;
				dataCertificada 	= dataInformada;
			} else if (statusCarimbo.getStatusVerificacao() != StatusVerificacaoEnum.INVALIDO && statusCarimbo.getStatusVerificacao() != StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO) {
				dataDeReferencia 	= carimbo.getDataCarimbo();
				dataCertificada 	= carimbo.getDataCarimbo();
			} else {
				dataDeReferencia = new Date();
			}
		
			X509Certificado certificado = carimbo.getCertificado();
			
			// The TSA chain goes through the same validators and rebuilds verificadorCadeia for
			// the timestamp status; the signature's own chain check later rebuilds it again.
			verificarCadeiaCertificados(dicionario, statusCarimbo, certificado);
			
			// The signature's policy, not the timestamp policy, is applied to the TSA chain here.
			this.verificadorCadeia.verificarCadeia(certificado, politica);
		}
		
		// Example: a timestamp ending VALIDO_COM_ALERTA adds the signatureTimeStampToken alert
		// once with VALIDO_COM_ALERTA and returns. Its time is then not marked CERTIFICADA, and
		// the date chosen above still stands.
		if (statusCarimbo.getStatusVerificacao() != StatusVerificacaoEnum.VALIDO && !status.getRetornoAlertas().getListaDeChaves().contains("alerta.assinatura.carimbo.signatureTimeStampToken")) {
			setStatus("alerta.assinatura.carimbo.signatureTimeStampToken", status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			return;
		}
		
		// Reached for a VALIDO timestamp, or for a non-VALIDO one whose alert was already listed.
		// An ordinal below 2 makes its time the certified reference date.
		if (carimbo != null && statusCarimbo.getStatusVerificacao().ordinal() < 2) {
			dataDeReferencia = carimbo.getDataCarimbo();
			dataCertificada = carimbo.getDataCarimbo();
			
			status.setDataReferenciaVerificacao(dataDeReferencia);
			status.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.CERTIFICADA);
		}
	}
	
	/**
	 * Verifica a cadeia de certificados
	 * 
	 * @param dicionario
	 * @param status
	 * @param certificado
	 */
	private void verificarCadeiaCertificados(COSDictionary dicionario, StatusAbstract status, X509Certificado certificado) {
		// Verifica se os certificados da assinatura são válidos
		if (certificado != null) {
			// The certificate validator builds the chain from the certificate and the given VRI
			// dictionary. Its chain list is then shared with the OCSP and CRL validators below.
			validadorCertificados.certificate = certificado;
			validadorCertificados.setStatus(status, dicionario);
		}
		// The copy is taken before the list is cleared at the end, so the chain verifier's
		// certificate cache still gets the certificates.
		List<X509Certificado> certificados = validadorCertificados.chain;
		
		// Cópia dos certificados usada no cache do verificador de cadeia
		List<X509Certificado> certificadosCopia = new ArrayList<X509Certificado>(certificados);
		
		// Verifica se a resposta OCSP é válida
		if (certificado != null) {
			// OCSP runs before CRL because the CRL validator is told whether an OCSP response was
			// found and whether it was fetched online.
			validadorOCSP.certificados = certificados;
			validadorOCSP.certificadoAlvo = certificado;
			validadorOCSP.validar(status, dicionario);
		}
		RespostaOCSPBasica resposta = validadorOCSP.resposta;
		
		// Verifica se a lista de revogados é válida
		if (certificado != null) {
			validadorLCR.signerCert = certificado;
			validadorLCR.signerCertIncluded = (resposta != null);
			validadorLCR.ocspPresent = validadorOCSP.online;
			validadorLCR.certificates = certificados;
			
			// CRLs are judged at dataDeReferencia, so callers settle the reference date before
			// calling; both timestamp handlers do so.
			validadorLCR.setVerificationDate(dataDeReferencia);
			validadorLCR.setStatus(status, dicionario);
		}
		List<X509LCR> lcrs = validadorLCR.lcrs;
		
		/*
		 * Instancia o verificador de cadeia; se a verificação da cadeia estiver habilitada, ele é
		 * configurado com os certificados, as LCRs e a resposta OCSP obtidos.
		 */
		verificadorCadeia = new VerificacaoCadeia(status, contextoVerificacao);
		
		// With chain checking off, verificadorCadeia keeps the context defaults and the gathered
		// certificates, CRLs and OCSP answer are not used.
		if (contextoVerificacao.isVerificarCadeia()) {
			// The CRL cache and the certificate copy seed the chain verifier; CRL downloads go
			// through the manager's downloader.
			VerificadorCadeia verificador = new VerificadorCadeia(new CacheX509LCREmMemoria(lcrs), new CacheX509CertificadoEmMemoria(certificadosCopia));
			verificador.setBaixador(gerenciadorDeCadeiaELCR.getBaixadorLCR());
			
			// A found OCSP response is the only entry of an in-memory cache. Whether more
			// responses may be downloaded follows the gerenciadorDeCadeiaELCR setting.
			if (resposta != null) {
				CacheRespostaOCSPEmMemoria cache = new CacheRespostaOCSPEmMemoria();
				cache.adicionarResposta(resposta);
				
				VerificadorOCSP verificadorOCSP = new VerificadorOCSP(cache, null);
				verificadorOCSP.setBaixarOCSP(gerenciadorDeCadeiaELCR.isBaixarOCSP());
				
				verificador.setVerificadorOCSP(verificadorOCSP);
			}
			
			verificador.setACsNaoConfiaveis(contextoVerificacao.getAcNaoConfiaveis());
			verificador.setConfiaveis(contextoVerificacao.getConfiaveis());
			verificador.setACsConfiaveis(contextoVerificacao.getACsConfiaveis());
			
			verificador.setValidarRevogacao(contextoVerificacao.isVerificarRevogacao());
			// AIA fetching is off, so issuer certificates come only from what was gathered here
			// and the configured trust lists.
			verificador.setObterCertificadosPorAIA(false);
			
			// Empties the validators' own lists so the next signature or timestamp does not
			// inherit them. The certificates reach the verifier through the copy.
			lcrs.clear();
			certificados.clear();
			
			verificadorCadeia.setVerificador(verificador);
			// The certified date comes from a timestamp or dataInformada. A declared date is added
			// only for signature statuses, since a timestamp status is not a
			// StatusAssinaturaAbstract.
			verificadorCadeia.setDataCertificada(dataCertificada);

			if(status instanceof StatusAssinaturaAbstract){
				verificadorCadeia.setDataDeclarada(((StatusAssinaturaAbstract)status).getDataInstanteAssinatura());
			}
		}
	}
	
	/**
	 * Selecionar a política base de acordo com o subFiltro
	 * 
	 * @param status
	 * @param subFiltro
	 * @return Política base
	 */
	private PoliticaAssinaturaPDFBasica obterPoliticaBasica(StatusAssinaturaAbstract status, String subFiltro) {
		// A null subfilter (PKCS#7 SHA-1 and RSA signatures) gets the basic PDF policy. If that
		// constructor throws, null matches none of the next two checks and control reaches the LPA
		// lookup.
		if (subFiltro == null) { // Assinaturas PDF Avançadas
			try {
				return new PoliticaAssinaturaPDFBasica(null);
			} catch (Exception e) {}
		}
		
		if ("adbe.pkcs7.detached".equals(subFiltro)) { // PKCS7 Básicas
			try {
				return new PoliticaAssinaturaPDFBasica(null);
			} catch (Exception e) {
				return null;
			}
		}
		
		// CAdES detached signatures get the basic-baseline PAdES policy; a construction error
		// returns null.
		if ("ETSI.CAdES.detached".equals(subFiltro)) { // CAdES Básicas
			try {
				return new PoliticaAssinaturaPAdESBB(null);
			} catch (Exception e) {
				return null;
			}
		}
		
		// PBAD.PAdES, and any subfilter not handled above, reach this point.
		if (lpa == null) {
			try {
				lpa = GerenciadorLPA.getInstance(Padrao.PADES).getLPA(Padrao.PADES);
			} catch (Exception e) {
				setStatus("alerta.assinatura.lpa.obter", status, e, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			}
		}
		
		// Any failure gives politicaAssinaturaPBAD instead: a status that is not PAdES, no policy
		// entry, an unknown OID, an lpa that is still null, or a policy of another type.
		try {
			StatusAssinaturaPAdES statusPades = (StatusAssinaturaPAdES)status;
			String oidPolitica = statusPades.getStatusPoliticaAssinatura().getOid();
			return (PoliticaAssinaturaPAdES)lpa.getPoliticaAssinatura(oidPolitica);
		} catch (Exception e) {
			return (PoliticaAssinaturaPDFBasica)politicaAssinaturaPBAD;
		}
	}
	
	/**
	 * Define os valores comuns do status e atributos da assinatura
	 * 
	 * @param statusFinal
	 * @param statusVerificacao
	 * @param campoAssinatura
	 * @param ultimaPagina
	 * @param revisao
	 */
	private void preencherStatusAssinatura(StatusAssinaturaPDF statusFinal, StatusAssinaturaAbstract statusVerificacao, CampoAssinaturaPDF campoAssinatura, int ultimaPagina, int revisao) {
		// Messages are copied first so that the cleanup and the error count below see them.
		copiarStatus(statusVerificacao, statusFinal);
		statusFinal.setAlgoritmoAssinatura(statusVerificacao.getAlgoritmoAssinatura());
		
		statusFinal.setFiltro(campoAssinatura.filtro);
		statusFinal.setSubFiltro(campoAssinatura.subFiltro);
		statusFinal.setRazao(campoAssinatura.razao);
		statusFinal.setContato(campoAssinatura.contato);
		statusFinal.setLocal(campoAssinatura.local);
		statusFinal.setCampoAssinatura(campoAssinatura.nomeCampo);
		statusFinal.setTipoDeRestricao(campoAssinatura.tipoRestricao);
		// Revisions are numbered from 1, so field index 0 is revision 1.
		statusFinal.setRevisao(revisao + 1);
		statusFinal.setNumeroDePaginas(ultimaPagina);
		
		// Without a signing time, dataDeReferencia is set to now; definirDataReferencia may
		// overwrite it later.
		if (campoAssinatura.dataInstante != null) {
			statusFinal.setDataInstanteAssinatura(campoAssinatura.dataInstante);
		} else {
			statusFinal.setDataInstanteAssinatura(null);
			dataDeReferencia = new Date();
		}
		
		// Remove o erro de atributo obrigatório ausente signingTime das assinaturas
		removerErroSigningTime(statusFinal);

		// Remove a informação sobre atributos externos
		removerInformacoesExternas(statusFinal);
		
		// Example: an inner status INVALIDO whose only error was the missing signingTime ends with
		// an empty error list, so it becomes VALIDO_COM_ALERTA if alerts remain and VALIDO
		// otherwise. If any error remains, the inner verifier's state is kept.
		if (statusFinal.getListaErros().isEmpty()) {
			if (!statusFinal.getListaAlertas().isEmpty()) {
				statusFinal.setStatusVerificacao(StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			} else {
				statusFinal.setStatusVerificacao(StatusVerificacaoEnum.VALIDO);
			}
		} else {
			statusFinal.setStatusVerificacao(statusVerificacao.getStatusVerificacao());
		}
	}
	
	/**
	 * Copia os dados de um {@link StatusAssinaturaAbstract} para outro
	 * 
	 * @param statusVerificacao
	 * @param statusFinal
	 */
	private static void copiarStatus(StatusAssinaturaAbstract statusVerificacao, StatusAssinaturaPDF statusFinal) {
		// Messages are appended to what statusFinal already holds, such as LPA and policy results
		// recorded earlier in verificarAssinaturaPadrao.
		statusFinal.getRetornoAlertas().addListaDeMensagens(statusVerificacao.getListaAlertas());
		statusFinal.getRetornoErros().addListaDeMensagens(statusVerificacao.getListaErros());
		statusFinal.getRetornoInfos().addListaDeMensagens(statusVerificacao.getListaInfos());
		
		// The chain, counter-signature and timestamp statuses are taken from the inner status, so
		// verificarCarimboAssinatura later reads the timestamps the inner verifier found.
		statusFinal.setStatusCadeiaAssinatura(statusVerificacao.getStatusCadeiaAssinatura());
		statusFinal.setStatusContraAssinaturas(statusVerificacao.getStatusContraAssinaturas());
		statusFinal.setStatusCarimbosAssinatura(statusVerificacao.getStatusCarimbosAssinatura());
		
		statusFinal.setDataInstanteAssinatura(statusVerificacao.getDataInstanteAssinatura());
		statusFinal.setDataReferenciaVerificacao(statusVerificacao.getDataReferenciaVerificacao());
		statusFinal.setTipoDataReferenciaVerificacao(statusVerificacao.getTipoDataReferenciaVerificacao());
		
		statusFinal.setAlgoritmoHash(statusVerificacao.getAlgoritmoHash());
		statusFinal.setHashDocumentoOriginal(statusVerificacao.getHashDocumentoOriginal());
		statusFinal.setNomeArquivo(statusVerificacao.getNomeArquivo());
		
		// The policy status passes through only from an advanced inner status to a PAdES final
		// status.
		if (statusFinal instanceof StatusAssinaturaPAdES && statusVerificacao instanceof StatusAssinaturaAvancado) {
			((StatusAssinaturaPAdES)statusFinal).setStatusPoliticaAssinatura(((StatusAssinaturaAvancado)statusVerificacao).getStatusPoliticaAssinatura());
		}
	}
	
	/**
	 * Remove o erro de atributo signingTime ausente da lista de erros
	 * 
	 * @param status
	 */
	private static void removerErroSigningTime(StatusAssinaturaAbstract status) {
		// Only the first occurrence is removed. The index found in the key list is applied to the
		// message list, so the two lists must share positions.
		int i = status.getRetornoErros().getListaDeChaves().indexOf("erro.assinatura.atributo.obrigatorio.ausente.signingTime");
		if (i >= 0) {
			status.getRetornoErros().getListaDeMensagens().remove(i);
		}
	}
	
	/**
	 * Remove a informação de atributos externos da lista de informações
	 * 
	 * @param status
	 */
	private static void removerInformacoesExternas(StatusAssinaturaAbstract status) {
		// Four info keys are removed from the signature, and the four matching keys from its first
		// timestamp; at most one occurrence of each.
		int i = status.getRetornoInfos().getListaDeChaves().indexOf("info.assinatura.certValues.externos");
		if (i >= 0) {
			status.getRetornoInfos().getListaDeMensagens().remove(i);
		}
		
		i = status.getRetornoInfos().getListaDeChaves().indexOf("info.assinatura.certValues.externos.erro");
		if (i >= 0) {
			status.getRetornoInfos().getListaDeMensagens().remove(i);
		}
		
		i = status.getRetornoInfos().getListaDeChaves().indexOf("info.assinatura.revocationValues.externos");
		if (i >= 0) {
			status.getRetornoInfos().getListaDeMensagens().remove(i);
		}
		
		i = status.getRetornoInfos().getListaDeChaves().indexOf("info.assinatura.revocationValues.externos.erro");
		if (i >= 0) {
			status.getRetornoInfos().getListaDeMensagens().remove(i);
		}
		
		// Remove o mesmo atributo dos carimbos
		if (!status.getStatusCarimbosAssinatura().isEmpty()) {
			StatusCarimbo statusCarimbo = status.getStatusCarimbosAssinatura().get(0);
			
			i = statusCarimbo.getRetornoInfos().getListaDeChaves().indexOf("info.carimbo.certValues.externos");
			if (i >= 0) {
				statusCarimbo.getRetornoInfos().getListaDeMensagens().remove(i);
			}
			
			i = statusCarimbo.getRetornoInfos().getListaDeChaves().indexOf("info.carimbo.certValues.externos.erro");
			if (i >= 0) {
				statusCarimbo.getRetornoInfos().getListaDeMensagens().remove(i);
			}
			
			i = statusCarimbo.getRetornoInfos().getListaDeChaves().indexOf("info.carimbo.revocationValues.externos");
			if (i >= 0) {
				statusCarimbo.getRetornoInfos().getListaDeMensagens().remove(i);
			}
			
			i = statusCarimbo.getRetornoInfos().getListaDeChaves().indexOf("info.carimbo.revocationValues.externos.erro");
			if (i >= 0) {
				statusCarimbo.getRetornoInfos().getListaDeMensagens().remove(i);
			}
		}
	}
	
	/**
	 * Retorna o último status de validação da assinatura analisada
	 * 
	 * @param arquivoAssinado
	 * @param conteudoAssinatura
	 * @return Último status de validação da assinatura analisada
	 */
	private StatusAssinaturaAbstract obterStatusAssinatura(FileHandlerOutputStream arquivoAssinado, FileHandlerOutputStream conteudoAssinatura) {
		// If hashing fails, the list stays empty and the inner verifier gets no precomputed hash.
		List<byte[]> hashesCalculados = new ArrayList<byte[]>();
		try {
			InputStream inputStream = arquivoAssinado.getInputStream();
			// The digest algorithm is the one declared by the CMS's first signer, falling back to
			// SHA1.
			byte[] bytesDocumento = calcularHashIntervalos(inputStream, obterAlgoritmoHash(conteudoAssinatura));
			inputStream.close();
			
			hashesCalculados.add(bytesDocumento);
		} catch (Exception e) {}
		
		// The inner verifier checks the CMS against the supplied hashes; only its first signature
		// status is returned.
		StatusVerificacao statusVerificacao = verificadorPdf.verificarAssinaturaComHashes(conteudoAssinatura, hashesCalculados);
		return statusVerificacao.getStatusAssinaturas().get(0);
	}
	
	/**
	 * Calcula o hash dos intervalos assinados do documento analisado
	 * 
	 * @param inputStream
	 * @param algoritmoHash
	 * @return Hash dos bytes do documento
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws IOException
	 */
	private byte[] calcularHashIntervalos(InputStream inputStream, String algoritmoHash) throws NoSuchAlgorithmException, NoSuchProviderException, IOException {
		// Requires the BouncyCastle provider registered as BC; otherwise NoSuchProviderException
		// reaches the caller.
		MessageDigest digest = MessageDigest.getInstance(algoritmoHash, "BC");
		
		// Variáveis necessárias para leitura dos intervalos, em blocos de até 8192 bytes
		int totalALer = intervalosAssinatura[1];
		// The block size is the smaller of 8192 and the bytes left, so a 1000-byte range is read
		// in one 1000-byte block.
		int bytesPorLeitura = 8192 < totalALer ? 8192 : totalALer;
		byte[] bytes = new byte[bytesPorLeitura];
		
		// Pula para o início do primeiro intervalo
		long bytesPulados = inputStream.skip(intervalosAssinatura[0]);
		// If skip returns fewer bytes than requested, the first range is left out of the digest
		// entirely.
		if (bytesPulados == intervalosAssinatura[0]) {
			while (totalALer != 0) {
				int lidos = inputStream.read(bytes, 0, bytesPorLeitura);
				// End of stream stops reading early; the digest then covers fewer bytes and will
				// not match the signed one.
				if (lidos < 0) {
					break;
				}
				digest.update(bytes, 0, lidos);
				totalALer = calcularBytesRestantes(totalALer, bytesPorLeitura, lidos);
				
				bytesPorLeitura = 8192 < totalALer ? 8192 : totalALer;
				// When totalALer reaches 0 the new array is empty and the loop condition ends the
				// pass.
				bytes = new byte[bytesPorLeitura];
			}
		}
		
		// Leitura do segundo intervalo
		totalALer = intervalosAssinatura[3];
		bytesPorLeitura = 8192 < totalALer ? 8192 : totalALer;
		bytes = new byte[bytesPorLeitura];
		
		// Pula para o início do segundo intervalo
		bytesPulados = (long) intervalosAssinatura[2] - intervalosAssinatura[1];
		// The same short-skip rule applies: a short skip leaves the second range out of the
		// digest.
		if (inputStream.skip(bytesPulados) == bytesPulados) {
			while (totalALer != 0) {
				int lidos = inputStream.read(bytes, 0, bytesPorLeitura);
				if (lidos < 0) {
					break;
				}
				digest.update(bytes, 0, lidos);
				totalALer = calcularBytesRestantes(totalALer, bytesPorLeitura, lidos);
				
				bytesPorLeitura = 8192 < totalALer ? 8192 : totalALer;
				bytes = new byte[bytesPorLeitura];
			}
		}
		
		// One digest over both ranges in order, matching how the signed hash covers the file minus
		// the signature contents.
		return digest.digest();
	}

	/**
	 * Calcula o número de bytes restantes para ler o conteúdo do arquivo
	 * 
	 * @param totalALer
	 * @param bytesPorLeitura
	 * @param lidos
	 * @return Número de bytes restantes
	 */
	private static int calcularBytesRestantes(int totalALer, int bytesPorLeitura, int lidos) {
		// The count goes down by the bytes read, e.g. 10000 - 8192 = 1808.
		return totalALer - lidos;
	}
	
	/**
	 * Retorna o algoritmo de Hash do objeto CMS.
	 * 
	 * @param conteudoAssinatura
	 * @return Algoritmo de Hash
	 */
	private static String obterAlgoritmoHash(FileHandlerOutputStream conteudoAssinatura) {
		// SHA1 is returned when the CMS cannot be parsed or has no signer.
		String valor = "SHA1"; // Valor a ser utilizado caso ocorra um erro
		
		try {
			InputStream inputStream = conteudoAssinatura.getInputStream();
			DadosCMS cms = new DadosCMS(inputStream, true);
			inputStream.close();
			// Only the first SignerInfo's digest algorithm is used, even when there are several
			// signers.
			valor = cms.signerInfos.get(0).obterAlgoritmoHash().toString();
		} catch (Exception e) {}
	
		return valor;
	}
	
	/**
	 * Instancia os objetos validadores necessário para as validações
	 * 
	 * @param dicionarioDSS
	 */
	private void inicializarValidadores(COSDictionary dicionarioDSS) {
		// The ranges are reset to four zeros until the first field sets them.
		intervalosAssinatura = new int[4];
		// All validators share the chain and CRL manager and read the same DSS dictionary,
		// possibly null.
		validadorCertificados = new CertificateChainVerifier(gerenciadorDeCadeiaELCR, dicionarioDSS);
		validadorLCR = new CrlVerifier(gerenciadorDeCadeiaELCR, dicionarioDSS);
		validadorOCSP = new ValidadorOCSP(gerenciadorDeCadeiaELCR, dicionarioDSS);
		validadorLPA = new LpaArtifactValidator(dicionarioDSS);
		validadorLpaAssinatura = new ValidadorLpaAssinatura(dicionarioDSS);
		validadorPoliticaAssinatura = new SignaturePolicyValidator(dicionarioDSS);
	}
	
	/**
	 * Retorna a lista de campos de assinatura existente no documento
	 * 
	 * @param documento
	 * @return Lista de campos de assinatura encontrados
	 */
	private static List<CampoAssinaturaPDF> listarCamposAssinatura(PDDocument documento) {
		List<CampoAssinaturaPDF> campos = new ArrayList<CampoAssinaturaPDF>();
		
		try {
			// Follows Root, then AcroForm, then Fields; a missing entry throws and ends the scan.
			COSDictionary cosDictionary = (COSDictionary)documento.getDocument().getTrailer().getDictionaryObject(COSName.ROOT);
			COSArray cosArray = (COSArray)((COSDictionary)cosDictionary.getDictionaryObject(COSName.ACRO_FORM)).getDictionaryObject(COSName.FIELDS);
			
			List<Long> numObjs = new ArrayList<Long>();
			
			// Fields are deduplicated by object number. Example: if the Fields array lists object
			// 12 twice, only the first entry yields a field.
			for (int i = 0; i < cosArray.size(); i++) {
				if (!numObjs.contains(((COSObject)cosArray.get(i)).getObjectNumber())) {
					numObjs.add(((COSObject)cosArray.get(i)).getObjectNumber());
					COSDictionary dicionario = (COSDictionary) cosArray.getObject(i);
					
					// Only fields whose FT is Sig are kept; other form fields are ignored.
					if ("Sig".equals(dicionario.getNameAsString("FT"))) {
						CampoAssinaturaPDF campoAssinatura = new CampoAssinaturaPDF(dicionario);
						campos.add(campoAssinatura);
					}
				}
			}
		} catch (Exception e) {}
	
		// Any exception, such as a missing AcroForm or a Fields entry that is not an indirect
		// reference, ends the scan and returns the fields found so far. A document without an
		// AcroForm therefore yields an empty list.
		return campos;
	}
	
	/**
	 * Retorna o dicionário /VRI contido no dicionário /DSS
	 * 
	 * @param cosDictionary
	 * @return Dicionário /VRI
	 */
	private static COSDictionary obterDicionarioVRI(COSDictionary cosDictionary) {
		if (cosDictionary != null) {
			// A VRI entry that is absent gives null, and the callers then skip per-signature
			// lookups.
			return (COSDictionary)cosDictionary.getDictionaryObject("VRI");
		}
		
		return null;
	}
	
	/**
	 * Retorna o dicionário /DSS contendo informações externas da assinatura PAdES
	 * 
	 * @param documento
	 * @return Dicionário /DSS
	 */
	private static COSDictionary obterDicionarioDSS(PDDocument documento) {
		COSDictionary dicionarioDSS = null;
		
		COSObject cosObject;
		// /DSS is read from the catalog and cast to COSObject, so the code expects it as an
		// indirect reference.
		if ((cosObject = (COSObject) documento.getDocumentCatalog().getCOSObject()
				.getItem("DSS")) != null) {
			dicionarioDSS = (COSDictionary) cosObject.getObject();
		}

		return dicionarioDSS;
	}
	
	/**
	 * Abre o documento PDF do arquivo informado
	 * 
	 * @param arquivoAssinado
	 * @return Documento aberto
	 * @throws ExcecaoPDF 
	 */
	private PDDocument abrirDocumento(FileHandlerOutputStream arquivoAssinado) throws ExcecaoPDF {
		try {
			// The temporary file and its access handle are opened before loading. fecharDocumento
			// closes and deletes them on success, and the failure path below removes them.
			arquivoTemporario = UteisIO.getArquivoTemporario("bry-pdf-", ".tmp");
			arquivoTemporarioAcesso = new RandomAccessFile(arquivoTemporario, "rw");
			
			PDDocument documento;
			
			// Data held in memory is loaded from its bytes; otherwise PDFBox loads the backing
			// file.
			if (arquivoAssinado.isInMemory()) {
				documento = PDDocument.load(arquivoAssinado.getData());
			} else {
				documento = PDDocument.load(arquivoAssinado.getFile());
			}
			// Encrypted documents are closed, which also removes the temporary file, then reported
			// as INVALIDO. The empty ExcecaoPDF is rethrown unchanged by the first catch.
			if (documento.isEncrypted()) { // Documentos cifrados não são suportados
				fecharDocumento(documento);
				
				criarStatusErro("erro.estrutura.assinatura.cifrada", StatusVerificacaoEnum.INVALIDO);
				throw new ExcecaoPDF();
			}
			
			return documento;
		} catch (ExcecaoPDF e) {
			throw e;
		} catch (Exception e) {
			// For other errors the temporary file is released first. Then the exact message text
			// is checked: that End-of-File message is reported as not a PDF (INVALIDO), and
			// anything else as a structure error (INVALIDO_NAO_INTEGRO).
			try {
				if (arquivoTemporarioAcesso != null) {
					arquivoTemporarioAcesso.close();
				}
			} catch (IOException ignorada) { }
			if (arquivoTemporario != null && !arquivoTemporario.delete()) {
				arquivoTemporario.deleteOnExit();
			}
			if ("Error: End-of-File, expected line".equals(e.getMessage())) {
				criarStatusErro("erro.estrutura.assinatura.nao.pdf", StatusVerificacaoEnum.INVALIDO);
			} else {
				criarStatusErro("erro.estrutura.assinatura", StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
			}
			
			throw new ExcecaoPDF();
		}
	}
	
	/**
	 * Cria um status de verificação com um erro genérico, usado em erros de estrutura
	 * 
	 * @param chaveErro
	 * @param statusVerificacao
	 */
	private StatusVerificacao criarStatusErro(String chaveErro, StatusVerificacaoEnum statusVerificacao) {
		// The status starts VALIDO and setStatus lowers it to the state passed in; an absent-chain
		// status is attached.
		StatusAssinaturaPDF status = new StatusAssinaturaPDF(StatusVerificacaoEnum.VALIDO);
		status.setPadraoAssinatura(PadraoAssinaturaEnum.PDF);
		setStatus(chaveErro, status, null, statusVerificacao);
		setStatusCadeiaAusente(status, "erro.cadeia.invalida.ausente.estrutura", true);
		
		// Replaces the result object, so any statuses added before this call are dropped and this
		// error is the only entry.
		this.statusVerificacao = new StatusVerificacao(PadraoAssinaturaEnum.PDF);
		this.statusVerificacao.addStatusAssinatura(status);
		
		return this.statusVerificacao;
	}

	/**
	 * Inicia os parâmetros do verificador
	 */
	private void inicializar() {
		// Desabilita logs durante a verificação
		System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
		
		// A cadeia é verificada por este verificador, e não pelo verificador interno
		verificadorPdf.setVerificarCadeia(false);
		
		// Message lookups for this verifier use the PDF message bundle.
		mensagens = MensagensPdf.getInstancia();
		
		// Carrega as políticas internas do Signer
		try {
			// If either policy fails to load, the exception is discarded and the field stays null
			// for the handlers that use it.
			politicaCarimbo = new PoliticaAssinaturaCarimboDocumento();
			politicaPdfBasica = new PoliticaAssinaturaPDFBasica(null);
		} catch (ExcecaoPoliticaAssinatura e) {}
		
		try {
			// A failure leaves lpa null; verificarValidadePolitica and obterPoliticaBasica try to
			// load it again on demand.
			lpa = GerenciadorLPA.getInstance(Padrao.PADES).getLPA(Padrao.PADES);
		} catch (Exception e) {}
		
		try {
			// Política padrão, repassada também ao verificador interno
			politicaAssinaturaPBAD = new PoliticaAssinaturaPAdESVerificacao(null);
			// The default policy goes to both verifiers. A later setPoliticaAssinaturaPadrao call
			// replaces it in both, with the outer copy parsed as a CAdES policy.
			verificadorPdf.setPoliticaAssinaturaPadrao(politicaAssinaturaPBAD);
		} catch (Exception e) {}
	}
	
}
