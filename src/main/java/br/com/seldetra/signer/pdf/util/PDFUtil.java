/*
 * Inspects and edits PDF documents with PDFBox. It reads the version, page count, page size, empty
 * signature fields, DocMDP permission level and signature count; it can also upgrade a file to
 * 1.7, add empty signature fields, stamp an image and locate text. Several readers copy the
 * caller's stream into a FileHandlerOutputStream, reopen it, load a PDDocument, read one value and
 * close both. Writers return a temporary file as a TempFileInputStream. Placement runs
 * resolvePageIndex to pick a page, then getRectangleForImage, which dispatches on page rotation to
 * a computeCoordinates method that checks sizes through validateImageDimensions.
 */
package br.com.seldetra.signer.pdf.util;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.io.TempFileInputStream;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.DocumentoPDFIncremental;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.ExtratorPosicaoTexto;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageContentStream.AppendMode;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.common.COSArrayList;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.util.Matrix;

/**
 * The only instance state is the subfilter list, so one instance can serve many calls. Every
 * public method reads the document from an InputStream, so callers pass a fresh stream to each
 * call.
 */
public class PDFUtil {

	/**
	 * Copies the whole stream into a temporary-file-backed handler whose getInputStream can be
	 * called more than once, which is how callers "reset" the input. Any failure becomes an
	 * ExcecaoPDF, so callers handle a single exception type.
	 */
	public FileHandlerOutputStream getFileHandler(InputStream documentoIS) throws ExcecaoPDF {
		try {
			return UteisIO.getFileHandlerOutputStream("bry-pdf-", documentoIS);
		} catch(Exception e) {
			throw new ExcecaoPDF("excecao.signer.pdf.criacao.fileHandler", e);
		}
	}

	/**
	 * Accepts null so finally blocks can call it even when getFileHandler threw before the
	 * variable was assigned; close errors are swallowed so they never replace the method's own
	 * result or exception.
	 */
	private static void closeFileHandler(FileHandlerOutputStream fhos) {
		if(fhos != null) {
			IOUtils.closeQuietly(fhos);
		}
	}

	/**
	 * Força atualização de um PDF para a versão 1.7.
	 * 
	 * @param documentoIS
	 * @return
	 * @throws ExcecaoPDF
	 */
	public InputStream atualizarPDF(InputStream documentoIS) throws ExcecaoPDF {

		// Fails with the missing-document key before any temporary file is created.
		if(documentoIS == null) {
			throw new ExcecaoPDF("excecao.signer.pdf.documento.ausente");
		}

		try {
			// The temporary file is only the save target; load reads the caller's stream directly,
			// so that stream cannot be reused afterwards.
			File file = UteisIO.getArquivoTemporario("bry-pdf-", ".tmp");
			PDDocument doc = PDDocument.load(documentoIS);
			// Sets both the header version held by the COSDocument and the Version entry of the
			// catalog, so a reader that consults either value sees 1.7.
			doc.getDocument().setVersion(1.7F);
			doc.getDocumentCatalog().setVersion("1.7");

			// A full save rewrites the whole file rather than appending an incremental section, so
			// the original byte layout is not kept.
			doc.save(file);
			doc.close();

			// The returned stream reads from the temporary file and belongs to the caller, who
			// must close it.
			return new TempFileInputStream(file);
		} catch(Exception e) {
			// Any failure, from an unparsable PDF to a write error, is reported under one key with
			// the cause attached.
			throw new ExcecaoPDF("excecao.signer.pdf.atualizar.documento", e);
		}
	}

	/**
	 * Retorna a versão do documento.
	 * 
	 * @param documentoIS
	 * @return
	 * @throws ExcecaoPDF
	 */
	public float getVersaoPDF(InputStream documentoIS) throws ExcecaoPDF {
		if(documentoIS == null) {
			throw new ExcecaoPDF("excecao.signer.pdf.documento.ausente");
		}
		try {
			PDDocument document = PDDocument.load(documentoIS);
			// The header version comes from the COSDocument; the catalog may carry its own Version
			// entry, which is read next.
			float version = document.getDocument().getVersion();

			float versionCatalog = version;
			// A missing or non-numeric catalog Version makes parseFloat throw, and the exception
			// is swallowed so the header value stands alone.
			try {
				versionCatalog = Float.parseFloat(document.getDocumentCatalog().getVersion());
			} catch(Exception e) {
			}
			document.close();
			// Equal values return directly; when they differ the lower one wins, e.g. header 1.4
			// with catalog "1.7" returns 1.4.
			if(Float.compare(version, versionCatalog) == 0) {
				return version;
			}
			return Math.min(versionCatalog, version);
		} catch(Exception e) {
			throw new ExcecaoPDF("excecao.signer.pdf.estrutura", e);
		}
	}

	/**
	 * Informa o número de páginas
	 * 
	 * @param documentoIS
	 *            InputStream do PDF
	 * @return Quantidade de páginas do PDF
	 * @throws ExcecaoPDF
	 */
	public int getNumeroPaginas(InputStream documentoIS) throws ExcecaoPDF {
		if(documentoIS == null) {
			throw new ExcecaoPDF("excecao.signer.pdf.documento.ausente");
		}

		FileHandlerOutputStream fileHandler = null;
		try {
			/**
			 * Reseta inputStream
			 */
			fileHandler = getFileHandler(documentoIS);

			InputStream docIS = fileHandler.getInputStream();
			PDDocument document = PDDocument.load(docIS);
			// load reads the whole stream, so the handle can be closed at once while the
			// PDDocument keeps working.
			docIS.close();

			int quantidadePaginas = document.getNumberOfPages();
			document.close();

			return quantidadePaginas;
		} catch(IOException e) {
			throw new ExcecaoPDF("excecao.signer.pdf.estrutura", e);
		} finally {
			closeFileHandler(fileHandler);
		}

	}

	/**
	 * Retorna o nome padrão do próximo campo de assinatura a ser criado no PDF fornecido
	 * 
	 * @param documentoIS
	 *            Document
	 * @return
	 * @throws ExcecaoPDF
	 */
	public String getNomeCampoAssinatura(InputStream documentoIS) throws ExcecaoPDF {
		if(documentoIS == null) {
			throw new ExcecaoPDF("excecao.signer.pdf.documento.ausente");
		}

		FileHandlerOutputStream fileHandler = null;
		try {
			/**
			 * Reseta inputStream
			 */
			fileHandler = getFileHandler(documentoIS);

			InputStream docIS = fileHandler.getInputStream();
			PDDocument document = PDDocument.load(docIS);
			docIS.close();

			PDAcroForm acroForm = document.getDocumentCatalog().getAcroForm();

			// Without an AcroForm there are no fields, so the first default name is returned
			// without asking PDFBox.
			if(acroForm == null) {
				document.close();
				return "Signature1";
			}

			// The PDFBox constructor generates a partial name of the form SignatureN that no
			// existing field uses. The field is never added to the form and the document is closed
			// unsaved, so nothing changes.
			PDSignatureField signatureField = new PDSignatureField(acroForm);
			String nomeCampo = signatureField.getPartialName();
			document.close();
			return nomeCampo;

		} catch(IOException e) {
			throw new ExcecaoPDF("excecao.signer.pdf.estrutura", e);
		} finally {
			closeFileHandler(fileHandler);
		}
	}

	/**
	 * Retorna a lista de nomes de campos de assinaturas NÃO ASSINADOS disponíveis no PDF
	 *
	 * @param documentoIS
	 * @return
	 * @throws ExcecaoPDF
	 */
	public List<String> getCamposAssinaturaVazios(InputStream documentoIS) throws ExcecaoPDF {

		if(documentoIS == null) {
			throw new ExcecaoPDF("excecao.signer.pdf.documento.ausente");
		}

		List<String> camposVazios = new ArrayList<String>();
		PDDocument doc = null;
		FileHandlerOutputStream fhos = null;
		try {
			/**
			 * Reseta inputStream
			 */
			fhos = getFileHandler(documentoIS);

			InputStream docIS = fhos.getInputStream();
			doc = PDDocument.load(docIS);
			docIS.close();

			List<PDSignatureField> fields;
			try {
				// getSignatureFields only decides whether any signature field exists; the scan
				// below reads the raw Fields array instead.
				fields = doc.getSignatureFields();
			} catch(IOException e) {
				throw new ExcecaoPDF(e);
			} // Get the signature form fields

			// With no signature fields the empty list is returned. This also keeps getFieldsArray
			// from running on a document that may have no AcroForm.
			if(fields.isEmpty()) {
				try {
					doc.close();
				} catch(Exception e) {
				}
				return camposVazios;
			}

			// Only the top-level entries of Fields are visited; signature fields nested as Kids of
			// other fields are not inspected.
			COSArray fieldsarray = getFieldsArray(doc);

			for(int i = 0; i < fieldsarray.size(); i++) {
				COSDictionary fieldsdictionary = (COSDictionary) fieldsarray.getObject(i);
				String type = fieldsdictionary.getNameAsString("FT");
				// FT must be the name Sig; other field types are ignored.
				if("Sig".equals(type)) {
					// A missing V value means the field holds no signature yet.
					COSDictionary signatureDict = (COSDictionary) fieldsdictionary.getDictionaryObject(COSName.V);
					String campoDesteAssinatura = fieldsdictionary.getString(COSName.T);

					// The contains check drops repeated names, e.g. fields A (no V), B (with V)
					// and A again (no V) give [A].
					if(signatureDict == null && !camposVazios.contains(campoDesteAssinatura)) {
						camposVazios.add(campoDesteAssinatura);
					}
				}
			}
			try {
				doc.close();
			} catch(Exception e) {
			}

		} catch(IOException e) {
			throw new ExcecaoPDF("excecao.signer.pdf.estrutura", e);
		} finally {
			closeFileHandler(fhos);
		}
		return camposVazios;
	}

	private static COSArray getFieldsArray(PDDocument pdDoc) {

		// Walks trailer Root, then AcroForm, then Fields with raw casts. A missing Root or
		// AcroForm ends in a NullPointerException and a missing Fields returns null. Its caller
		// reaches it only after signature fields were found.
		return (COSArray) ((COSDictionary) ((COSDictionary) pdDoc.getDocument().getTrailer().getDictionaryObject(COSName.ROOT)).getDictionaryObject(COSName.ACRO_FORM)).getDictionaryObject(COSName.FIELDS);
	}

	/**
	 * Page numbers in this class are 1-based, hence 0 + 1 for the first page.
	 */
	public float[] getDimensoesDocumentoPontosPDF(InputStream documentoIS) throws ExcecaoPDF {
		/**
		 * Obtem dimensões da primeira página do documento por padrão
		 */
		return getDimensoesPaginaPontosPDF(documentoIS, 0 + 1);
	}

	/**
	 * Same default of page 1, with the result in millimetres.
	 */
	public float[] getDimensoesDocumentoMilimetros(InputStream documentoIS) throws ExcecaoPDF {
		/**
		 * Obtem dimensões da primeira página do documento por padrão
		 */
		return getDimensoesPaginaMilimetros(documentoIS, 0 + 1);
	}

	/**
	 * Retorna a largura e altura da página atual
	 * 
	 * @param documentoIS
	 *            InputStream do PDF
	 * @param indicePagina
	 *            indice página
	 * @return largura da página, altura da página
	 * @throws ExcecaoPDF
	 */
	public float[] getDimensoesPaginaPontosPDF(InputStream documentoIS, int indicePagina) throws ExcecaoPDF {
		if(documentoIS == null) {
			throw new ExcecaoPDF("excecao.signer.pdf.documento.ausente");
		}

		FileHandlerOutputStream fileHandler = null;
		// Index 0 holds the width and index 1 the height, as seen after rotation.
		float[] tamanhoPagina = new float[0x2];
		try {
			/**
			 * Reseta inputStream
			 */
			fileHandler = getFileHandler(documentoIS);

			InputStream docIS = fileHandler.getInputStream();
			PDDocument document = PDDocument.load(docIS);
			docIS.close();

			// Pages are 1-based: 0, negative values and values past the count are rejected, and
			// the document is closed before throwing.
			if(indicePagina <= 0 || document == null || indicePagina > document.getNumberOfPages()) {
				try {
					document.close();
				} catch(Exception e) {
				}
				throw new ExcecaoPDF("Número de página fornecido não é válido!");
			}

			// Only the MediaBox is used; a CropBox does not change the result.
			PDRectangle mediaBox = document.getPage(indicePagina - 0x1).getMediaBox();
			PDPage pagina = document.getPage(indicePagina - 0x1);
			// Any rotation other than 0 or 180 swaps the sides, e.g. a 595 x 842 media box with
			// rotation 90 returns [842, 595].
			if(pagina.getRotation() != 0 && pagina.getRotation() != 180) {
				tamanhoPagina[0] = mediaBox.getHeight();
				tamanhoPagina[1] = mediaBox.getWidth();
			} else {
				tamanhoPagina[0] = mediaBox.getWidth();
				tamanhoPagina[1] = mediaBox.getHeight();
			}
			try {
				document.close();
			} catch(Exception e) {
			}

		} catch(IOException e) {
			throw new ExcecaoPDF("excecao.signer.pdf.estrutura", e);
		} finally {
			closeFileHandler(fileHandler);
		}
		return tamanhoPagina;
	}

	/**
	 * Retorna a largura e altura da página atual
	 * 
	 * @param documentoIS
	 *            InputStream do PDF
	 * @param indicePagina
	 *            indice página
	 * @return largura da página, altura da página
	 * @throws ExcecaoPDF
	 */
	public float[] getDimensoesPaginaMilimetros(InputStream documentoIS, int indicePagina) throws ExcecaoPDF {
		if(documentoIS == null) {
			throw new ExcecaoPDF("excecao.signer.pdf.documento.ausente");
		}

		FileHandlerOutputStream fileHandler = null;
		float[] tamanhoPagina = new float[0x2];
		try {
			/**
			 * Reseta inputStream
			 */
			fileHandler = getFileHandler(documentoIS);

			InputStream docIS = fileHandler.getInputStream();
			PDDocument document = PDDocument.load(docIS);
			docIS.close();

			if(indicePagina <= 0 || document == null || indicePagina > document.getNumberOfPages()) {
				try {
					document.close();
				} catch(Exception e) {
				}
				throw new ExcecaoPDF("excecao.signer.pdf.pagina.invalida");
			}

			PDRectangle mediaBox = document.getPage(indicePagina - 0x1).getMediaBox();
			PDPage pagina = document.getPage(indicePagina - 0x1);
			if(pagina.getRotation() != 0 && pagina.getRotation() != 180) {
				// 0.35 converts points to millimetres approximately (one point is about 0.353 mm),
				// e.g. a 595 x 842 page at rotation 0 gives [208.25, 294.7].
				tamanhoPagina[0] = (mediaBox.getHeight() * 0.35f);
				tamanhoPagina[1] = (mediaBox.getWidth() * 0.35f);
			} else {
				tamanhoPagina[0] = (mediaBox.getWidth() * 0.35f);
				tamanhoPagina[1] = (mediaBox.getHeight() * 0.35f);
			}
			try {
				document.close();
			} catch(Exception e) {
			}

		} catch(IOException e) {
			throw new ExcecaoPDF("excecao.signer.pdf.estrutura", e);
		} finally {
			closeFileHandler(fileHandler);
		}
		return tamanhoPagina;
	}

	/**
	 * Obtem tipo de restrição do documento
	 * 
	 * @param documentoIS
	 *            InputStream do PDF.
	 * @return TipoRestricaoPDF correspondente
	 * @throws ExcecaoPDF
	 */
	public TipoRestricaoPDF getTipoRestricao(InputStream documentoIS) throws ExcecaoPDF {
		if(documentoIS == null) {
			throw new ExcecaoPDF("excecao.signer.pdf.documento.ausente");
		}

		FileHandlerOutputStream fileHandler = null;
		try {
			/**
			 * Reseta inputStream
			 */
			fileHandler = getFileHandler(documentoIS);

			InputStream docIS = fileHandler.getInputStream();
			PDDocument doc = PDDocument.load(docIS);
			docIS.close();

			// getPermissionLevel returns the DocMDP P value, or 0 when none is found.
			int accessPermissions = getPermissionLevel(doc);
			try {
				doc.close();
			} catch(Exception e) {
			}
			// P values 1 to 3 map to the matching restriction and 0 to no restriction; any other
			// value yields null, so callers must handle null.
			switch(accessPermissions) {
			case 0x0:
				return TipoRestricaoPDF.NENHUMA_RESTRICAO;
			case 0x1:
				return TipoRestricaoPDF.DESABILITAR_QUALQUER_ALTERACAO;
			case 0x2:
				return TipoRestricaoPDF.PERMITIR_SOMENTE_PREENCHIMENTO_FORMULARIOS;
			case 0x3:
				return TipoRestricaoPDF.PERMITIR_COMENTARIOS_E_PREENCHIMENTO_FORMULARIOS;
			default:
				return null;
			}

		} catch(IOException e) {
			throw new ExcecaoPDF("excecao.signer.pdf.estrutura", e);
		} finally {
			closeFileHandler(fileHandler);
		}
	}

	private static int getPermissionLevel(PDDocument doc) {
		// Perms is read from the catalog; each cast assumes the entry has the expected type and
		// throws ClassCastException otherwise.
		COSDictionary permsDict = (COSDictionary) doc.getDocumentCatalog().getCOSObject().getDictionaryObject("Perms");

		/** Do permissions dictionary exist? */
		if(permsDict == null) {
			return 0;
		}
		COSDictionary docMdpDict = (COSDictionary) permsDict.getDictionaryObject("DocMDP");

		/**
		 * Does a docMdp dictionary exist? If yes, search for value of P in the dictionary
		 */
		if(docMdpDict == null) {
			return 0;
		}

		// Only the first Reference entry is examined; a missing or empty Reference array counts as
		// level 0.
		COSArray references = (COSArray) docMdpDict.getDictionaryObject("Reference");

		if(references != null && references.size() != 0) {
			COSDictionary refDictObj = (COSDictionary) references.getObject(0);

			if(refDictObj == null) {
				return 0;
			}

			COSDictionary transformParamsDict = (COSDictionary) refDictObj.getDictionaryObject(COSName.getPDFName("TransformParams"));

			if(transformParamsDict == null) {
				return 0;
			}

			// P must be a COSInteger; a missing P counts as 0.
			COSInteger permissionInt = (COSInteger) transformParamsDict.getDictionaryObject(COSName.P);
			if(permissionInt == null) {
				return 0;
			}

			int value = permissionInt.intValue();

			try {
				// On this path the document is closed here before the value is returned; the
				// caller's own close is wrapped in a try.
				doc.close();
			} catch(Exception e) {
			}

			return value;
		}
		return 0;
	}

	/**
	 * Quantidade de assinaturas de um PDF
	 * 
	 * @param documentoIS
	 *            InputStream do PDF.
	 * @return Quantidade de assinaturas do PDF.
	 * @throws ExcecaoPDF
	 */
	public int getQuantidadeAssinaturas(InputStream documentoIS) throws ExcecaoPDF {
		if(documentoIS == null) {
			throw new ExcecaoPDF("excecao.signer.pdf.documento.ausente");
		}

		PDDocument doc = null;
		try {

			// The caller's stream is loaded directly, so it is consumed and cannot be read again.
			doc = PDDocument.load(documentoIS);
			int numSignatures = 0;

			/**
			 * Contabiliza somente as assinaturas PAdES e compatíveis (subfiltros listados em subFilters).
			 */
			for(PDSignature sig : doc.getSignatureDictionaries()) {
				// A signature counts only if its SubFilter is in subFilters. One with ETSI.RFC3161
				// or with no SubFilter is skipped, e.g. two adbe.pkcs7.detached signatures plus
				// one document timestamp give 2.
				if(subFilters.contains(sig.getSubFilter())) {
					numSignatures++;
				}
			}

			doc.close();
			return numSignatures;
		} catch(Exception e) {
			// The document is also closed on failure, ignoring errors from close, before the cause
			// is wrapped.
			if(doc != null) {
				try {
					doc.close();
				} catch(Exception e1) {
				}
			}
			throw new ExcecaoPDF("excecao.signer.pdf.estrutura", e);
		}
	}

	/**
	 * The instance initializer below fills this list with four SubFilter names. It is per instance
	 * and mutable, and only getQuantidadeAssinaturas reads it.
	 */
	private final List<String> subFilters = new ArrayList<String>();
	{
		subFilters.add("ETSI.CAdES.detached");
		subFilters.add("PBAD.PAdES");
		subFilters.add("adbe.pkcs7.detached");
		subFilters.add("adbe.pkcs7.sha1");
	}

	/**
	 * Uses page 1 by default.
	 */
	public boolean isDocumentoRetrato(InputStream documentoIS) throws ExcecaoPDF {
		/**
		 * Obtem orientação da primeira página por padrão
		 */
		return isPaginaRetrato(documentoIS, 0 + 1);
	}

	/**
	 * Obtem orientação da página informada
	 * 
	 * @param documentoIS
	 *            InputStream do PDF
	 * @param indicePagina
	 *            indice página
	 * @return Booleano informado se documento está em formato retrato (portrait)
	 * @throws ExcecaoPDF
	 */
	public boolean isPaginaRetrato(InputStream documentoIS, int indicePagina) throws ExcecaoPDF {
		if(documentoIS == null) {
			throw new ExcecaoPDF("excecao.signer.pdf.documento.ausente");
		}
		try {
			PDDocument document = PDDocument.load(documentoIS);
			// Pages are 1-based here; an out-of-range index makes getPage throw, which surfaces as
			// the structure error.
			PDPage pagina = document.getPage(indicePagina - 0x1);
			int rotacao = pagina.getRotation();
			document.close();
			// Only the Rotate value decides. 0 or 180 gives true even when the media box is wider
			// than tall, and any other value gives false.
			if(rotacao == 0 || rotacao == 180) {
				return true;
			}
		} catch(Exception e) {
			throw new ExcecaoPDF("excecao.signer.pdf.estrutura", e);
		}
		return false;
	}

	public InputStream adicionarCampoAssinatura(InputStream documentoIS, ConfiguracaoImagem configuracaoImagem, String nomeAssinatura) throws ExcecaoPDF {
		// A missing or empty name gets a default built from the current time in milliseconds.
		if(nomeAssinatura == null || nomeAssinatura.isEmpty()) {
			nomeAssinatura = new StringBuilder("ASSINATURA_BRY_").append(System.currentTimeMillis()).toString();
		}

		FileOutputStream fos = null;
		FileHandlerOutputStream fileHandler = null;
		PDDocument document = null;
		try {

			// Both sizes in points must be positive, and the error reports the millimetre sizes. A
			// null configuracaoImagem fails here and the catch below wraps it.
			if(configuracaoImagem.getLarguraPontosPDF() <= 0 || configuracaoImagem.getAlturaPontosPDF() <= 0) {
				throw new ExcecaoPDF("excecao.signer.pdf.imagem.tamanho.invalido", configuracaoImagem.getLarguraMilimetros(), configuracaoImagem.getAlturaMilimetros());
			}

			// The original bytes are copied into the temporary file and fos is kept open. The
			// incremental update written at the end is then appended after them, so the original
			// bytes, existing signatures included, stay as they were.
			File arquivoTemporario = UteisIO.getArquivoTemporario("bry-pdf-", ".tmp");
			InputStream docIS = null;

			fileHandler = getFileHandler(documentoIS);
			fos = new FileOutputStream(arquivoTemporario);
			docIS = fileHandler.getInputStream();
			IOUtils.copyLarge(docIS, fos);
			docIS.close();

			/**
			 * Abre PDDocument de origem
			 */
			docIS = fileHandler.getInputStream();
			document = PDDocument.load(docIS);
			docIS.close();

			/**
			 * Obtem catálogo documento
			 */
			PDDocumentCatalog catalogoDoc = document.getDocumentCatalog();

			/**
			 * Obtem lista de páginas
			 */
			PDPageTree paginas = catalogoDoc.getPages();
			// An incremental save writes only objects flagged with setNeedToBeUpdated. The page
			// tree, catalog, form, new field and touched pages are each flagged along the way, and
			// a missing flag leaves that change out of the appended section.
			paginas.getCOSObject().setNeedToBeUpdated(true);

			/**
			 * Obtem/Cria formulário de assinatura
			 */
			PDAcroForm formAssinaturas = catalogoDoc.getAcroForm();
			catalogoDoc.getCOSObject().setNeedToBeUpdated(true);

			// A document without a form gets a new AcroForm attached to its catalog.
			if(formAssinaturas == null) {
				formAssinaturas = new PDAcroForm(document);
				catalogoDoc.setAcroForm(formAssinaturas);
			} else {
				formAssinaturas.getCOSObject().setNeedToBeUpdated(true);
			}

			/**
			 * Lista de campos de assinaturas Caso já existam, vão ser inseridas novas assinaturas sem sobrescrever existentes.
			 */
			List<PDField> acroFormFields = formAssinaturas.getFields();
			// An empty list from getFields is swapped for a COSArrayList, which supports the add
			// below. A non-empty list keeps the existing fields, so new fields are appended rather
			// than overwriting them.
			if(acroFormFields.equals(Collections.emptyList())) {
				acroFormFields = new COSArrayList<PDField>();
			}

			/**
			 * Seta propriedades iniciais formulário
			 */
			COSDictionary acroFormDict = formAssinaturas.getCOSObject();

			// setDirect makes the form dictionary be written inline in the catalog rather than as
			// a separate indirect object.
			acroFormDict.setDirect(true);
			acroFormDict.setNeedToBeUpdated(true);
			if(formAssinaturas.getFields() == null) {
				formAssinaturas.setFields(new ArrayList<PDField>());
			}

			/**
			 * Se página válida informada Obter nova página Validar dimensões
			 */
			int numeroPagina = resolvePageIndex(configuracaoImagem, paginas.getCount());

			// Obtem página
			PDPage pagina = paginas.get(numeroPagina - 0x1);

			// validar dimensões imagens
			validateImageDimensions(configuracaoImagem.getLarguraPontosPDF(), pagina.getMediaBox().getWidth(), configuracaoImagem.getAlturaPontosPDF(), pagina.getMediaBox()
					.getHeight(), configuracaoImagem.getXPontosPDF(), configuracaoImagem.getYPontosPDF());

			/**
			 * Posicionar no local informado Calcular coordenadas
			 */
			PDRectangle posicaoBloco = getRectangleForImage(configuracaoImagem, pagina.getMediaBox(), pagina.getRotation());
			// The new field comes with a single widget, which gets the rectangle, the page and
			// annotation flag 0x4, the Print flag, so its appearance is printed.
			PDSignatureField campoAssinatura = new PDSignatureField(formAssinaturas);
			campoAssinatura.getCOSObject().setNeedToBeUpdated(true);
			campoAssinatura.setPartialName(nomeAssinatura);
			campoAssinatura.getWidgets().get(0x0).setRectangle(posicaoBloco);
			campoAssinatura.getWidgets().get(0x0).setPage(pagina);
			campoAssinatura.getWidgets().get(0x0).setAnnotationFlags(0x4);

			/**
			 * Se a página informada for negativa ou TODAS, o widget é adicionado em todas as páginas. Caso contrário usar
			 * página informada
			 */
			if(configuracaoImagem.getPaginaImagemInt() < 0 || configuracaoImagem.getPaginaImagem() == PaginaImagem.TODAS) {
				for(PDPage page : paginas)
					addWidgetToPage(campoAssinatura, acroFormFields, page);
			} else {
				addWidgetToPage(campoAssinatura, acroFormFields, paginas.get(numeroPagina - 0x1));
			}

			// The field is added once to the form even when its widget sits on many pages.
			acroFormFields.add(campoAssinatura);
			formAssinaturas.getCOSObject().setNeedToBeUpdated(true);

			formAssinaturas.getCOSObject().setDirect(true);
			// Writing the list back stores it as the form's Fields array.
			formAssinaturas.setFields(acroFormFields);

			/**
			 * Realiza escrita arquivo
			 */
			document.saveIncremental(DocumentoPDFIncremental.saidaIncremental(fos, arquivoTemporario.length()));
			document.close();

			// The caller receives the updated temporary file and must close the stream.
			return new TempFileInputStream(arquivoTemporario);
		} catch(Exception e) {
			// Every failure, the size check's ExcecaoPDF included, is rewrapped under the
			// add-field key.
			throw new ExcecaoPDF("excecao.signer.pdf.adicionar.campo.assinatura", e);
		} finally {
			// Cleanup runs on every path; closing the document again after a successful close is
			// caught and ignored.
			IOUtils.closeQuietly(fos);
			closeFileHandler(fileHandler);
			if(document != null) {
				try {
					document.close();
				} catch(Exception e) {
				}
			}
		}
	}

	/**
	 * Adiciona múltiplos campos de assinatura no documento
	 * 
	 * @param documentoIS
	 * @param configuracaoImagens
	 * @param nomesAssinaturas
	 * @return
	 * @throws ExcecaoPDF
	 */
	public InputStream adicionarCamposAssinaturas(InputStream documentoIS, List<ConfiguracaoImagem> configuracaoImagens, List<String> nomesAssinaturas) throws ExcecaoPDF {

		// Names are compared pairwise before any I/O, skipping null entries, and a repeat throws
		// with that name, e.g. ["A", "B", "A"] fails on "A". An empty list skips the loop because
		// size - 1 is -1.
		for(int index = 0; index < nomesAssinaturas.size() - 1; index++) {
			for(int index1 = index + 1; index1 < nomesAssinaturas.size(); index1++) {
				if(nomesAssinaturas.get(index) != null && nomesAssinaturas.get(index).equals(nomesAssinaturas.get(index1))) {
					throw new ExcecaoPDF("excecao.signer.pdf.campos.duplicados", nomesAssinaturas.get(index));
				}
			}
		}

		FileOutputStream fos = null;
		FileHandlerOutputStream fileHandler = null;
		PDDocument document = null;
		try {
			File arquivoTemporario = UteisIO.getArquivoTemporario("bry-pdf-", ".tmp");
			InputStream docIS = null;

			/**
			 * Reseta inputStream
			 */
			fileHandler = getFileHandler(documentoIS);
			// As in adicionarCampoAssinatura, the original is copied first and fos stays open for
			// the incremental append.
			fos = new FileOutputStream(arquivoTemporario);
			docIS = fileHandler.getInputStream();
			IOUtils.copyLarge(docIS, fos);
			docIS.close();

			/**
			 * Abre PDDocument de origem
			 */
			docIS = fileHandler.getInputStream();
			document = PDDocument.load(docIS);
			docIS.close();

			/**
			 * Obtem catálogo documento
			 */
			PDDocumentCatalog catalogoDoc = document.getDocumentCatalog();

			/**
			 * Obtem lista de páginas
			 */
			PDPageTree paginas = catalogoDoc.getPages();

			paginas.getCOSObject().setNeedToBeUpdated(true);

			/**
			 * Obtem/Cria formulário de assinatura
			 */
			PDAcroForm formAssinaturas = catalogoDoc.getAcroForm();
			catalogoDoc.getCOSObject().setNeedToBeUpdated(true);

			if(formAssinaturas == null) {
				formAssinaturas = new PDAcroForm(document);
				catalogoDoc.setAcroForm(formAssinaturas);
			} else {
				formAssinaturas.getCOSObject().setNeedToBeUpdated(true);
			}

			/**
			 * Lista de campos de assinaturas Caso já existam, vão ser inseridas novas assinaturas sem sobrescrever existentes.
			 */
			List<PDField> acroFormFields = formAssinaturas.getFields();
			// Unlike the single-field method, the fresh list is set on the form at once.
			if(acroFormFields.equals(Collections.emptyList())) {
				acroFormFields = new COSArrayList<PDField>();
				formAssinaturas.setFields(acroFormFields);
			}

			/**
			 * Seta propriedades iniciais formulário
			 */
			COSDictionary acroFormDict = formAssinaturas.getCOSObject();

			acroFormDict.setDirect(true);
			acroFormDict.setNeedToBeUpdated(true);
			if(formAssinaturas.getFields() == null) {
				formAssinaturas.setFields(new ArrayList<PDField>());
			}

			ConfiguracaoImagem configuracaoImagem;

			// Each configuration gets its own field. Checks run inside the loop, so an invalid
			// entry anywhere aborts the whole call before anything is saved.
			for(int index = 0x0; index < configuracaoImagens.size(); index++) {
				configuracaoImagem = configuracaoImagens.get(index);
				if(configuracaoImagem.getLarguraPontosPDF() <= 0 || configuracaoImagem.getAlturaPontosPDF() <= 0) {
					throw new ExcecaoPDF("excecao.signer.pdf.imagem.tamanho.invalido", configuracaoImagem.getLarguraMilimetros(), configuracaoImagem.getAlturaMilimetros());
				}

				/**
				 * Se nome campo inexistente utiliza nome padrão
				 */
				if(nomesAssinaturas.size() < index + 1) {
					nomesAssinaturas.add(new StringBuilder("ASSINATURA_BRY_").append(System.currentTimeMillis()).append("_").append(index).toString());
				}

				if(nomesAssinaturas.get(index) == null || nomesAssinaturas.get(index).isEmpty()) {
					nomesAssinaturas.set(index, new StringBuilder("ASSINATURA_BRY_").append(System.currentTimeMillis()).append("_").append(index).toString());
				}

				String nomeAssinatura = nomesAssinaturas.get(index);

				/**
				 * Se página válida informada Obter nova página Validar dimensões
				 */
				int numeroPagina = resolvePageIndex(configuracaoImagem, paginas.getCount());

				// Obtem página
				PDPage pagina;
				pagina = paginas.get(numeroPagina - 0x1);
				// validar dimensões imagens
				validateImageDimensions(configuracaoImagem.getLarguraPontosPDF(), pagina.getMediaBox().getWidth(), configuracaoImagem.getAlturaPontosPDF(), pagina.getMediaBox().getHeight(),
						configuracaoImagem.getXPontosPDF(), configuracaoImagem.getYPontosPDF());

				/**
				 * Posicionar no local informado Calcular coordenadas
				 */
				PDRectangle posicaoBloco = getRectangleForImage(configuracaoImagem, pagina.getMediaBox(), pagina.getRotation());

				PDSignatureField signatureField = new PDSignatureField(formAssinaturas);
				signatureField.getCOSObject().setNeedToBeUpdated(true);
				signatureField.setPartialName(nomeAssinatura);
				signatureField.getWidgets().get(0x0).setRectangle(posicaoBloco);
				signatureField.getWidgets().get(0x0).setPage(pagina);
				signatureField.getWidgets().get(0x0).setAnnotationFlags(0x4);

				/**
				 * Se a página informada for negativa ou TODAS, o widget é adicionado em todas as páginas. Caso contrário
				 * usar página informada
				 */
				if(configuracaoImagem.getPaginaImagemInt() < 0 || configuracaoImagem.getPaginaImagem() == PaginaImagem.TODAS) {
					for(PDPage page : paginas)
						addWidgetToPage(signatureField, acroFormFields, page);
				} else {
					addWidgetToPage(signatureField, acroFormFields, paginas.get(numeroPagina - 0x1));
				}

				acroFormFields.add(signatureField);

			}

			// The form flags and the field list are written once, after all fields are built.
			formAssinaturas.getCOSObject().setNeedToBeUpdated(true);

			formAssinaturas.getCOSObject().setDirect(true);
			formAssinaturas.setFields(acroFormFields);

			/**
			 * Realiza escrita arquivo
			 */
			document.saveIncremental(DocumentoPDFIncremental.saidaIncremental(fos, arquivoTemporario.length()));
			document.close();

			return new TempFileInputStream(arquivoTemporario);

		} catch(ExcecaoPDF e) {
			// An ExcecaoPDF raised inside, such as a size or duplicate-name error, passes
			// unchanged; any other exception gets the add-field key.
			throw e;
		} catch(Exception e) {
			throw new ExcecaoPDF("excecao.signer.pdf.adicionar.campo.assinatura", e);
		} finally {
			IOUtils.closeQuietly(fos);
			closeFileHandler(fileHandler);
			if(document != null) {
				try {
					document.close();
				} catch(Exception e) {
				}
			}
		}
	}

	/**
	 * Compares each value by absolute size against a page side with a 0.0001 tolerance. The
	 * message shows both in millimetres via the 0.35 factor, e.g. width 600 on a 595 page throws
	 * with 210.0000 and 208.2500. x and y are checked alone, not added to the size.
	 */
	private static void validateImageDimensions(float imageWidth, float pageWidth, float imageHeight, float pageHeight, float imageX, float imageY) throws ExcecaoPDF {
		// The default locale decides the decimal separator of the numbers in the message.
		Locale defaultLocale = Locale.getDefault();
		if(Math.abs(imageWidth) - Math.abs(pageWidth) > 0.0001) {
			throw new ExcecaoPDF("excecao.signer.pdf.imagem.largura", String.format(defaultLocale, "%.4f", Math.abs(imageWidth * 0.35)),
					String.format(defaultLocale, "%.4f", Math.abs(pageWidth * 0.35)));
		}
		if(Math.abs(imageHeight) - Math.abs(pageHeight) > 0.0001) {
			throw new ExcecaoPDF("excecao.signer.pdf.imagem.altura", String.format(defaultLocale, "%.4f", Math.abs(imageHeight * 0.35)),
					String.format(defaultLocale, "%.4f", Math.abs(pageHeight * 0.35)));
		}
		if(Math.abs(imageX) - Math.abs(pageWidth) > 0.0001) {
			throw new ExcecaoPDF("excecao.signer.pdf.imagem.x", String.format(defaultLocale, "%.4f", Math.abs(imageX * 0.35)),
					String.format(defaultLocale, "%.4f", Math.abs(pageWidth * 0.35)));
		}
		if(Math.abs(imageY) - Math.abs(pageHeight) > 0.0001) {
			throw new ExcecaoPDF("excecao.signer.pdf.imagem.y", String.format(defaultLocale, "%.4f", Math.abs(imageY * 0.35)),
					String.format(defaultLocale, "%.4f", Math.abs(pageHeight * 0.35)));
		}
	}

	private static int resolvePageIndex(ConfiguracaoImagem configuracaoImagem, int numeroPaginas) {
		int numeroPagina;
		// A positive page number wins and is clamped, e.g. 7 on a 5-page document gives 5.
		if(configuracaoImagem.getPaginaImagemInt() > 0) {
			if(configuracaoImagem.getPaginaImagemInt() <= numeroPaginas) {
				numeroPagina = configuracaoImagem.getPaginaImagemInt();
			} else {
				numeroPagina = numeroPaginas;
			}
		} else if(configuracaoImagem.getPaginaImagem() == PaginaImagem.PRIMEIRA || configuracaoImagem.getPaginaImagem() == PaginaImagem.TODAS) {
			numeroPagina = 0x1;
		} else {
			numeroPagina = numeroPaginas;
		}
		return numeroPagina;
	}

	private static void addWidgetToPage(PDSignatureField campoAssinatura, List<PDField> acroFormFields, PDPage page) throws IOException {
		// A page with no annotation list gets a new COSArrayList, which is set on the page before
		// the widget is added.
		List annotations = page.getAnnotations();
		if(annotations == null) {
			annotations = new COSArrayList();
		}
		page.setAnnotations(annotations);
		// The widget is appended in every case except when both lists are COSArrayList and their
		// element lists are equal.
		if(!(annotations instanceof COSArrayList) || !(acroFormFields instanceof COSArrayList)) {
			annotations.add(campoAssinatura.getWidgets().get(0x0));
		} else {
			if(!((COSArrayList) annotations).toList().equals(((COSArrayList) acroFormFields).toList())) {
				annotations.add(campoAssinatura.getWidgets().get(0x0));
			}
		}
		// Flags the page so the changed Annots array is written by the incremental save.
		page.getCOSObject().setNeedToBeUpdated(true);
	}

	public InputStream adicionarImagem(InputStream documentoIS, ConfiguracaoImagem configuracaoImagem) throws ExcecaoPDF {
		try {
			// The temp-file-only memory setting keeps parsed data on disk rather than on the heap.
			PDDocument document = PDDocument.load(documentoIS, MemoryUsageSetting.setupTempFileOnly());
			File arquivoTemporario = UteisIO.getArquivoTemporario("bry-pdf-", ".tmp");

			int numeroPagina = resolvePageIndex(configuracaoImagem, document.getNumberOfPages());

			/**
			 * Processa cada página com base na configuração de página informada.
			 */
			if(configuracaoImagem.getPaginaImagemInt() == 0 && configuracaoImagem.getPaginaImagem() == PaginaImagem.TODAS) {
				for(PDPage page : document.getPages()) {
					addImageToPage(configuracaoImagem, document, page);
				}
			} else {
				addImageToPage(configuracaoImagem, document, document.getPages().get(numeroPagina - 0x1));
			}

			/**
			 * Realiza escrita dos dados em arquivo.
			 */
			document.save(arquivoTemporario);
			document.close();

			// The caller's stream is closed here.
			documentoIS.close();

			// Copies the saved file into a FileHandlerOutputStream and deletes the temporary file,
			// or schedules it for deletion at exit if that fails. The handler's own temporary
			// stream is returned.
			InputStream originalFileInputStream = new TempFileInputStream(arquivoTemporario);

			/**
			 * Reseta inputStream
			 */
			FileHandlerOutputStream fhos = new FileHandlerOutputStream("bry-pdf-");

			IOUtils.copyLarge(originalFileInputStream, fhos);

			originalFileInputStream.close();

			if(!arquivoTemporario.delete()) {
				arquivoTemporario.deleteOnExit();
			}

			originalFileInputStream.close();
			return fhos.getTempInputStream();
		} catch(Exception e) {
			// Any failure in loading, drawing or copying is reported under the visible-image key.
			throw new ExcecaoPDF("excecao.signer.pdf.inicializar.imagem.visivel", e);
		}
	}

	/**
	 * Retorna coordenadas posição texto pesquisado.
	 * 
	 * A pesquisa inicia na primeira página.
	 * 
	 * @param documentoIS
	 *            InputStream
	 * @param indicePosicao
	 *            Indice da ocorrência.
	 * @param textoPesquisa
	 *            Texto pesquisado.
	 * @return Array de coordenadas float. array[0] = coordenada X array[1] = coordenada Y
	 * @throws ExcecaoPDF
	 */
	public float[] getPosicaoTexto(InputStream documentoIS, int indicePosicao, String textoPesquisa) throws ExcecaoPDF {
		try {
			// The caller's stream is loaded directly and consumed.
			PDDocument document = PDDocument.load(documentoIS);

			// The extractor takes the occurrence index and the search text. getText drives the
			// pass over the pages, and the coordinates found are then read from its posicaoX and
			// posicaoY fields.
			ExtratorPosicaoTexto pdfTextStripperByArea = new ExtratorPosicaoTexto(indicePosicao, textoPesquisa);

			pdfTextStripperByArea.getText(document);
			document.close();

			// The result is [x, y].
			float posicoes[] = new float[] { pdfTextStripperByArea.posicaoX, pdfTextStripperByArea.posicaoY };
			return posicoes;

		} catch(Exception e) {
			throw new ExcecaoPDF("excecao.signer.pdf.estrutura", e);
		}
	}

	/**
	 * Retorna coordenadas posição texto pesquisado.
	 * 
	 * Utiliza parâmetro StartPage da classe LocalizadorTexto como referência para a primeira página da pesquisa. Valor
	 * padrão do StartPage: Primeira página.
	 * 
	 * @param documentoIS
	 *            InputStream
	 * @param indicePosicao
	 *            Indice da ocorrência.
	 * @param textoPesquisa
	 *            Texto pesquisado.
	 * @param pagina
	 *            Página inicial. Só é utilizada se for maior que 1 e até o número de páginas; caso contrário a
	 *            pesquisa inicia na primeira página.
	 * @return Array de coordenadas float. array[0] = coordenada X array[1] = coordenada Y
	 * @throws ExcecaoPDF
	 */
	public float[] getPosicaoTexto(InputStream documentoIS, int indicePosicao, String textoPesquisa, int pagina) throws ExcecaoPDF {
		try {
			PDDocument document = PDDocument.load(documentoIS);

			ExtratorPosicaoTexto pdfTextStripperByArea = new ExtratorPosicaoTexto(indicePosicao, textoPesquisa);

			// The start page is used only when it is above 1 and at most the page count.
			// Example: with 5 pages, 5 starts the search on page 5.
			if(pagina > 1 && pagina <= document.getNumberOfPages()) {
				pdfTextStripperByArea.setStartPage(pagina);
			}

			// Runs the extraction from the chosen start page; the document is closed before the
			// coordinates are read from the extractor.
			pdfTextStripperByArea.getText(document);
			document.close();

			float posicoes[] = new float[] { pdfTextStripperByArea.posicaoX, pdfTextStripperByArea.posicaoY };
			return posicoes;

		} catch(Exception e) {
			throw new ExcecaoPDF("excecao.signer.pdf.estrutura", e);
		}
	}

	/**
	 * Retorna coordenadas posição texto pesquisado.
	 * 
	 * Utiliza parâmetro StartPage da classe LocalizadorTexto como referência para a primeira página da pesquisa. Valor
	 * padrão do StartPage: Primeira página.
	 * 
	 * @param documentoIS
	 *            InputStream
	 * @param indicePosicao
	 *            Indice da ocorrência.
	 * @param textoPesquisa
	 *            Texto pesquisado.
	 * @param pagina
	 *            Página inicial. Se ULTIMA, a pesquisa inicia na última página; caso contrário, na primeira.
	 * @return Array de coordenadas float. array[0] = coordenada X array[1] = coordenada Y
	 * @throws ExcecaoPDF
	 */
	public float[] getPosicaoTexto(InputStream documentoIS, int indicePosicao, String textoPesquisa, PaginaImagem pagina) throws ExcecaoPDF {
		try {
			PDDocument document = PDDocument.load(documentoIS);

			ExtratorPosicaoTexto pdfTextStripperByArea = new ExtratorPosicaoTexto(indicePosicao, textoPesquisa);

			if(pagina == PaginaImagem.ULTIMA) {
				// ULTIMA starts at the last page; any other value, null included, leaves the
				// extractor's default start page.
				pdfTextStripperByArea.setStartPage(document.getNumberOfPages());
			}

			pdfTextStripperByArea.getText(document);
			document.close();

			float posicoes[] = new float[] { pdfTextStripperByArea.posicaoX, pdfTextStripperByArea.posicaoY };
			return posicoes;

		} catch(Exception e) {
			throw new ExcecaoPDF("excecao.signer.pdf.estrutura", e);
		}
	}

	private void addImageToPage(ConfiguracaoImagem configuracaoImagem, PDDocument document, PDPage page) throws ExcecaoPDF, IOException {
		/**
		 * Obtem coordenadas imagem
		 */
		PDRectangle posicaoImagens = getRectangleForImage(configuracaoImagem, page.getMediaBox(), page.getRotation());

		/**
		 * Prepara imagem.
		 */
		PDImageXObject image;
		try {
			// createFromFileByContent detects the format from the file's bytes. An
			// IllegalArgumentException means an unsupported format and gets its own key, while
			// read errors get another.
			image = PDImageXObject.createFromFileByContent(configuracaoImagem.getImagemAsFileHandler().getFile(), document);
		} catch(IllegalArgumentException e) {
			throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.formato.nao.suportado");
		} catch(IOException e) {
			throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.stream.ler", e);
		}

		// Appends to the existing content with compression on. The final true resets the graphics
		// context by wrapping the old content in save and restore, so a transform left by the page
		// cannot shift the image.
		PDPageContentStream contentStream = new PDPageContentStream(document, page, AppendMode.APPEND, true, true);

		// The block size comes from the placement rectangle, so scaling fits the image into the
		// same box.
		float blocoAssinaturaLargura = posicaoImagens.getWidth();
		float blocoAssinaturaAltura = posicaoImagens.getHeight();

		/**
		 * Escreve imagens
		 */
		try {
			drawImageInRectangle(contentStream, image, blocoAssinaturaLargura, blocoAssinaturaAltura, configuracaoImagem, page.getRotation(), posicaoImagens);
			contentStream.close();
		} catch(IOException e) {
			// The content stream is also closed on failure before the error is wrapped.
			contentStream.close();
			throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.stream.escrever", e);
		}
	}

	private static void drawImageInRectangle(PDPageContentStream contentStream, PDImageXObject image, float blocoAssinaturaLargura, float blocoAssinaturaAltura,
			ConfiguracaoImagem configuracaoImagem, int rotacao, PDRectangle posicaoImagens) throws IOException, ExcecaoPDF {

		// Saves the graphics state before the transforms below change it.
		contentStream.saveGraphicsState();

		float imagemLargura, imagemAltura;

		// A side border (left or right) means the image is turned 90 degrees within the block.
		boolean isTransformacoesBorda = configuracaoImagem.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA || configuracaoImagem.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA ? true
				: false;

		/**
		 * Inverte largura e altura da imagem quando ela será desenhada rotacionada em 90º em relação à página.
		 */
		if((isTransformacoesBorda && (rotacao == 0 || rotacao == 180)) || ((rotacao == 90 || rotacao == 270) && !isTransformacoesBorda)) {
			imagemLargura = image.getHeight();
			imagemAltura = image.getWidth();
		} else {
			imagemLargura = image.getWidth();
			imagemAltura = image.getHeight();
		}

		// The scale fits the image inside the block while keeping its aspect ratio, and the
		// leftover space is split evenly. E.g. a 200 x 100 image in a 100 x 100 block gets
		// min(0.5, 1.0) = 0.5, an x margin of 0 and a y margin of (100 - 50) / 2 = 25.
		float escala = Math.min(blocoAssinaturaLargura / imagemLargura, blocoAssinaturaAltura / imagemAltura);

		// Centraliza posição horizontal
		float blocoAssinaturaCentroX = (blocoAssinaturaLargura - escala * imagemLargura) / 2;

		// Centraliza posição vertical
		float blocoAssinaturaCentroY = (blocoAssinaturaAltura - escala * imagemAltura) / 2;
		// Each branch moves the origin to a corner of the block, inset by the margins, and rotates
		// the axes. getRotateInstance rotates and then translates to the given point, and the
		// scale that follows shrinks the image from its pixel size.
		try {
			// -270 is handled like 90, -90 like 270 and -180 like 180, matching
			// computeBorderCoordinates.
			if(rotacao == -270 || rotacao == 90) {
				if(configuracaoImagem.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA || configuracaoImagem.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA) {
					// For side borders the rotation option chooses between two opposite turns. On
					// a 90 page ANTI_HORARIO_90_GRAUS turns 180 degrees about the inset top-right
					// corner; otherwise there is no turn from the inset bottom-left corner.
					if(configuracaoImagem.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS) {
						contentStream.transform(Matrix.getRotateInstance(Math.toRadians(180), posicaoImagens.getLowerLeftX() + posicaoImagens.getWidth() - blocoAssinaturaCentroX,
								posicaoImagens.getLowerLeftY() + posicaoImagens.getHeight() - blocoAssinaturaCentroY));
					} else {
						contentStream
								.transform(Matrix.getRotateInstance(Math.toRadians(0), posicaoImagens.getLowerLeftX() + blocoAssinaturaCentroX, posicaoImagens.getLowerLeftY() + blocoAssinaturaCentroY));
					}
				} else {
					contentStream.transform(Matrix.getRotateInstance(Math.toRadians(90f), posicaoImagens.getLowerLeftX() + posicaoImagens.getWidth() - blocoAssinaturaCentroX,
							posicaoImagens.getLowerLeftY() - blocoAssinaturaCentroY));
				}

				contentStream.transform(Matrix.getScaleInstance(escala, escala));
			} else if(rotacao == -90 || rotacao == 270) {
				if(configuracaoImagem.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA || configuracaoImagem.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA) {
					if(configuracaoImagem.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS) {
						contentStream
								.transform(Matrix.getRotateInstance(Math.toRadians(0), posicaoImagens.getLowerLeftX() + blocoAssinaturaCentroX, posicaoImagens.getLowerLeftY() + blocoAssinaturaCentroY));
					} else {
						contentStream.transform(Matrix.getRotateInstance(Math.toRadians(180), posicaoImagens.getLowerLeftX() + posicaoImagens.getWidth() - blocoAssinaturaCentroX,
								posicaoImagens.getLowerLeftY() + posicaoImagens.getHeight() - blocoAssinaturaCentroY));
					}
				} else {
					contentStream.transform(Matrix.getRotateInstance(Math.toRadians(270), posicaoImagens.getLowerLeftX() + blocoAssinaturaCentroX,
							posicaoImagens.getLowerLeftY() + posicaoImagens.getHeight() + blocoAssinaturaCentroY));
				}
				contentStream.transform(Matrix.getScaleInstance(escala, escala));
			} else if(rotacao == -180 || rotacao == 180) {
				if(configuracaoImagem.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA || configuracaoImagem.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA) {
					if(configuracaoImagem.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS) {
						contentStream.transform(Matrix.getRotateInstance(Math.toRadians(-90), posicaoImagens.getLowerLeftX() + blocoAssinaturaCentroX,
								posicaoImagens.getLowerLeftY() + posicaoImagens.getHeight() + blocoAssinaturaCentroY));
					} else {
						contentStream.transform(Matrix.getRotateInstance(Math.toRadians(90), posicaoImagens.getLowerLeftX() + posicaoImagens.getWidth() - blocoAssinaturaCentroX,
								posicaoImagens.getLowerLeftY() - blocoAssinaturaCentroY));
					}
				} else {
					contentStream.transform(Matrix.getRotateInstance(Math.toRadians(180), posicaoImagens.getLowerLeftX() + posicaoImagens.getWidth() - blocoAssinaturaCentroX,
							posicaoImagens.getLowerLeftY() + posicaoImagens.getHeight() - blocoAssinaturaCentroY));
				}
				contentStream.transform(Matrix.getScaleInstance(escala, escala));
			} else {

				if(configuracaoImagem.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA || configuracaoImagem.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA) {
					if(configuracaoImagem.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS) {
						contentStream.transform(Matrix.getRotateInstance(Math.toRadians(90), posicaoImagens.getLowerLeftX() + posicaoImagens.getWidth() - blocoAssinaturaCentroX,
								posicaoImagens.getLowerLeftY() + blocoAssinaturaCentroY));
					} else {
						contentStream.transform(Matrix.getRotateInstance(Math.toRadians(-90), posicaoImagens.getLowerLeftX() + blocoAssinaturaCentroX,
								posicaoImagens.getLowerLeftY() + posicaoImagens.getHeight() + blocoAssinaturaCentroY));
					}
				} else {
					// An upright page without a side border needs only a translation to the inset
					// lower-left corner.
					contentStream.transform(Matrix.getTranslateInstance(posicaoImagens.getLowerLeftX() + blocoAssinaturaCentroX, posicaoImagens.getLowerLeftY() + blocoAssinaturaCentroY));
				}

				contentStream.transform(Matrix.getScaleInstance(escala, escala));
			}

			// The image is drawn at its pixel size and the earlier scale brings it to block size,
			// e.g. 200 x 100 at scale 0.5 covers 100 x 50 points.
			contentStream.drawImage(image, 0x0, 0x0, image.getWidth(), image.getHeight());

		} catch(IOException e) {
			contentStream.close();
			throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.stream.escrever", e);
		}
	}

	private PDRectangle getRectangleForImage(ConfiguracaoImagem configuracaoImagem, PDRectangle mediaBox, int rotation) throws ExcecaoPDF {

		// Gets the corners x1, y1, x2, y2 in media box coordinates for the page rotation.
		float[] coordenadasPosicao = computeBorderCoordinates(configuracaoImagem, mediaBox, rotation);

		// The array holds x1, y1, x2, y2 in that order, the layout PDRectangle reads from a
		// COSArray.
		COSArray cosArray = new COSArray();
		cosArray.add(new COSFloat(coordenadasPosicao[0x0]));
		cosArray.add(new COSFloat(coordenadasPosicao[0x1]));
		cosArray.add(new COSFloat(coordenadasPosicao[0x2]));
		cosArray.add(new COSFloat(coordenadasPosicao[0x3]));

		/**
		 * A coordenada de referência inicial (x,y) definida como esquerda (mais baixo valor X), base (mais baixo valor Y).
		 */
		return new PDRectangle(cosArray);
	}

	private static float[] computeBorderCoordinates(ConfiguracaoImagem configuracaoImagem, PDRectangle mediaBox, int rotation) throws ExcecaoPDF {
		// -270, -180 and -90 are treated as 90, 180 and 270, and any unlisted value falls back to
		// the upright layout.
		switch(rotation) {
		case -270:
		case 90:
			return computeCoordinates90(configuracaoImagem, mediaBox);
		case -180:
		case 180:
			return computeCoordinates180(configuracaoImagem, mediaBox);
		case -90:
		case 270:
			return computeCoordinates270(configuracaoImagem, mediaBox);
		case 0:
		default:
			return computeCoordinatesDefault(configuracaoImagem, mediaBox);
		}
	}

	/**
	 * For an upright page the block is placed in media box coordinates directly, with the width
	 * along x and the height along y.
	 */
	private static float[] computeCoordinatesDefault(ConfiguracaoImagem configuracaoImagem, PDRectangle mediaBox) throws ExcecaoPDF {
		float coordenadaX = 0f;
		float coordenadaY = 0f;
		float coordenadaX2 = 0f;
		float coordenadaY2 = 0f;

		float larguraImagem = configuracaoImagem.getLarguraPontosPDF();
		float larguraMediaBox = mediaBox.getWidth();
		float alturaImagem = configuracaoImagem.getAlturaPontosPDF();
		float alturaMediaBox = mediaBox.getHeight();
		float imagemX = configuracaoImagem.getXPontosPDF();
		float imagemY = configuracaoImagem.getYPontosPDF();

		// Without a border, PosicaoImagem picks a corner 1 point inside the page and the x and y
		// offsets are added to it.
		if(configuracaoImagem.getPosicaoBorda() == null) {
			validateImageDimensions(larguraImagem, larguraMediaBox, alturaImagem, alturaMediaBox, imagemX, imagemY);

			switch(configuracaoImagem.getPosicaoImagem()) {
			// INFERIOR_DIREITO falls through and shares y = 1 with INFERIOR_ESQUERDO; a value
			// outside the four corners leaves (0, 0) before offsets. E.g. a 595 x 842 page with a
			// 200 x 100 image at SUPERIOR_DIREITO gives (394, 741) to (594, 841).
			case INFERIOR_DIREITO:
				coordenadaX = larguraMediaBox - larguraImagem - 1f;
			case INFERIOR_ESQUERDO:
				coordenadaY = 1f;
				break;
			case SUPERIOR_DIREITO:
				coordenadaX = larguraMediaBox - larguraImagem - 1f;
				coordenadaY = alturaMediaBox - alturaImagem - 1f;
				break;
			case SUPERIOR_ESQUERDO:
				coordenadaY = alturaMediaBox - alturaImagem - 1f;
				break;
			default:
				break;
			}

			coordenadaX += imagemX;
			coordenadaY += imagemY;

			coordenadaX2 = coordenadaX + larguraImagem;
			coordenadaY2 = coordenadaY + alturaImagem;

		} else {
			// A border placement centres the block along that edge; the offsets are only
			// validated, not added.
			switch(configuracaoImagem.getPosicaoBorda()) {
			case BORDA_ESQUERDA: {
				// A side border swaps the block: it is alturaImagem wide and larguraImagem tall,
				// validated against swapped page sides. E.g. a left border on 595 x 842 with a 200
				// x 100 image gives (0, 321) to (100, 521).
				validateImageDimensions(larguraImagem, alturaMediaBox, alturaImagem, larguraMediaBox, imagemX, imagemY);
				float larguraTotalPaginaComAssinatura = 0;
				larguraTotalPaginaComAssinatura = mediaBox.getHeight() - configuracaoImagem.getLarguraPontosPDF();
				coordenadaX = 0;
				coordenadaY = larguraTotalPaginaComAssinatura / 2;
				coordenadaX2 = coordenadaX + alturaImagem;
				coordenadaY2 = coordenadaY + larguraImagem;
				break;

			}
			case BORDA_DIREITA: {
				validateImageDimensions(larguraImagem, alturaMediaBox, alturaImagem, larguraMediaBox, imagemX, imagemY);
				float larguraTotalPaginaComAssinatura = 0;
				float alturaTotalPaginaComAssinatura = 0;

				// In the same example a right border gives x = 595 - 100 = 495.
				larguraTotalPaginaComAssinatura = mediaBox.getWidth() - configuracaoImagem.getAlturaPontosPDF();
				alturaTotalPaginaComAssinatura = mediaBox.getHeight() - configuracaoImagem.getLarguraPontosPDF();

				coordenadaX = larguraTotalPaginaComAssinatura;
				coordenadaY = alturaTotalPaginaComAssinatura / 2;

				coordenadaX2 = coordenadaX + alturaImagem;
				coordenadaY2 = coordenadaY + larguraImagem;
				break;
			}
			case BORDA_SUPERIOR: {
				validateImageDimensions(larguraImagem, larguraMediaBox, alturaImagem, alturaMediaBox, imagemX, imagemY);
				float larguraTotalPaginaComAssinatura = 0;
				float alturaTotalPaginaComAssinatura = 0;

				// Top border, same example: x = (595 - 200) / 2 = 197.5 and y = 842 - 100 = 742.
				larguraTotalPaginaComAssinatura = mediaBox.getWidth() - configuracaoImagem.getLarguraPontosPDF();
				alturaTotalPaginaComAssinatura = mediaBox.getHeight() - configuracaoImagem.getAlturaPontosPDF();

				coordenadaX = larguraTotalPaginaComAssinatura / 2;
				coordenadaY = alturaTotalPaginaComAssinatura;

				coordenadaX2 = coordenadaX + larguraImagem;
				coordenadaY2 = coordenadaY + alturaImagem;
				break;
			}
			case BORDA_INFERIOR: {
				validateImageDimensions(larguraImagem, larguraMediaBox, alturaImagem, alturaMediaBox, imagemX, imagemY);
				float larguraTotalPaginaComAssinatura = 0;
				larguraTotalPaginaComAssinatura = mediaBox.getWidth() - configuracaoImagem.getLarguraPontosPDF();
				// A bottom border keeps y = 0, so the block spans 0 to alturaImagem.
				coordenadaX = larguraTotalPaginaComAssinatura / 2;
				coordenadaX2 = coordenadaX + larguraImagem;
				coordenadaY2 = alturaImagem;
				break;
			}
			default:
				break;
			}
		}

		return new float[] { coordenadaX, coordenadaY, coordenadaX2, coordenadaY2 };
	}

	/**
	 * For a page rotated 90 the block has swapped sides, with alturaImagem along x and
	 * larguraImagem along y. Corner names map to other media box corners, e.g. INFERIOR_DIREITO on
	 * 595 x 842 with a 200 x 100 image gives x = 494, y = 641, the media box's top-right.
	 */
	private static float[] computeCoordinates90(ConfiguracaoImagem configuracaoImagem, PDRectangle mediaBox) throws ExcecaoPDF {

		float coordenadaX = 0f;
		float coordenadaY = 0f;
		float coordenadaX2 = 0f;
		float coordenadaY2 = 0f;

		float larguraImagem = configuracaoImagem.getLarguraPontosPDF();
		float larguraMediaBox = mediaBox.getWidth();
		float alturaImagem = configuracaoImagem.getAlturaPontosPDF();
		float alturaMediaBox = mediaBox.getHeight();
		float imagemX = configuracaoImagem.getXPontosPDF();
		float imagemY = configuracaoImagem.getYPontosPDF();

		if(configuracaoImagem.getPosicaoBorda() == null) {

			validateImageDimensions(larguraImagem, alturaMediaBox, alturaImagem, larguraMediaBox, imagemX, imagemY);

			switch(configuracaoImagem.getPosicaoImagem()) {
			case INFERIOR_DIREITO:
				coordenadaX = larguraMediaBox - alturaImagem - 1f;
				coordenadaY = alturaMediaBox - larguraImagem - 1f;
				break;
			case INFERIOR_ESQUERDO:
				coordenadaX = larguraMediaBox - alturaImagem - 1f;
				break;
			case SUPERIOR_DIREITO:
				coordenadaX = 1f;
				coordenadaY = alturaMediaBox - larguraImagem - 1f;
				break;
			case SUPERIOR_ESQUERDO:
				coordenadaX = 1f;
				break;
			default:
				break;
			}

			// The upper corner is computed before the lower one is shifted, so both move by the
			// same amount (x by minus imagemY, y by plus imagemX) and the block keeps its size.
			coordenadaX2 = coordenadaX + alturaImagem - imagemY;
			coordenadaY2 = coordenadaY + larguraImagem + imagemX;

			coordenadaX -= imagemY;
			coordenadaY += imagemX;

		} else {
			/* Se for informado uma borda então é valida */

			switch(configuracaoImagem.getPosicaoBorda()) {
			// Each border reuses an upright edge layout. Left uses the bottom-edge layout, right
			// the top, top the left and bottom the right, each validated against the sides it
			// uses.
			case BORDA_ESQUERDA: {
				validateImageDimensions(larguraImagem, larguraMediaBox, alturaImagem, alturaMediaBox, imagemX, imagemY);
				float larguraTotalPaginaComAssinatura = 0;
				larguraTotalPaginaComAssinatura = mediaBox.getWidth() - configuracaoImagem.getLarguraPontosPDF();
				coordenadaX = larguraTotalPaginaComAssinatura / 2;
				coordenadaX2 = coordenadaX + larguraImagem;
				coordenadaY2 = alturaImagem;
				break;
			}
			case BORDA_DIREITA: {
				validateImageDimensions(larguraImagem, larguraMediaBox, alturaImagem, alturaMediaBox, imagemX, imagemY);
				float larguraTotalPaginaComAssinatura = 0;
				float alturaTotalPaginaComAssinatura = 0;
				larguraTotalPaginaComAssinatura = mediaBox.getWidth() - configuracaoImagem.getLarguraPontosPDF();
				alturaTotalPaginaComAssinatura = mediaBox.getHeight() - configuracaoImagem.getAlturaPontosPDF();
				coordenadaX = larguraTotalPaginaComAssinatura / 2;
				coordenadaY = alturaTotalPaginaComAssinatura;
				coordenadaX2 = coordenadaX + larguraImagem;
				coordenadaY2 = coordenadaY + alturaImagem;
				break;
			}
			case BORDA_SUPERIOR: {
				validateImageDimensions(larguraImagem, alturaMediaBox, alturaImagem, larguraMediaBox, imagemX, imagemY);
				float alturaTotalPaginaComAssinatura = 0;
				alturaTotalPaginaComAssinatura = mediaBox.getHeight() - configuracaoImagem.getLarguraPontosPDF();
				coordenadaX = 0;
				coordenadaY = alturaTotalPaginaComAssinatura / 2;
				coordenadaX2 = coordenadaX + alturaImagem;
				coordenadaY2 = coordenadaY + larguraImagem;
				break;

			}
			case BORDA_INFERIOR: {
				validateImageDimensions(larguraImagem, alturaMediaBox, alturaImagem, larguraMediaBox, imagemX, imagemY);
				float larguraTotalPaginaComAssinatura = 0;
				float alturaTotalPaginaComAssinatura = 0;
				larguraTotalPaginaComAssinatura = mediaBox.getWidth() - configuracaoImagem.getAlturaPontosPDF();
				alturaTotalPaginaComAssinatura = mediaBox.getHeight() - configuracaoImagem.getLarguraPontosPDF();
				coordenadaX = larguraTotalPaginaComAssinatura;
				coordenadaY = alturaTotalPaginaComAssinatura / 2;
				coordenadaX2 = coordenadaX + alturaImagem;
				coordenadaY2 = coordenadaY + larguraImagem;
				break;
			}
			default:
				break;
			}

		}

		return new float[] { coordenadaX, coordenadaY, coordenadaX2, coordenadaY2 };
	}

	/**
	 * For a page rotated 180 the sizes are unrotated, the corner names are mirrored and the
	 * offsets are subtracted. E.g. INFERIOR_DIREITO sits at the media box top-left, x = 1 and y =
	 * H - h - 1.
	 */
	private static float[] computeCoordinates180(ConfiguracaoImagem configuracaoImagem, PDRectangle mediaBox) throws ExcecaoPDF {

		float coordenadaX = 0f;
		float coordenadaY = 0f;
		float coordenadaX2 = 0f;
		float coordenadaY2 = 0f;

		float larguraImagem = configuracaoImagem.getLarguraPontosPDF();
		float larguraMediaBox = mediaBox.getWidth();
		float alturaImagem = configuracaoImagem.getAlturaPontosPDF();
		float alturaMediaBox = mediaBox.getHeight();
		float imagemX = configuracaoImagem.getXPontosPDF();
		float imagemY = configuracaoImagem.getYPontosPDF();

		if(configuracaoImagem.getPosicaoBorda() == null) {
			validateImageDimensions(larguraImagem, larguraMediaBox, alturaImagem, alturaMediaBox, imagemX, imagemY);

			switch(configuracaoImagem.getPosicaoImagem()) {
			case INFERIOR_DIREITO:
				coordenadaX = 1f;
				coordenadaY = alturaMediaBox - alturaImagem - 1f;
				break;
			case INFERIOR_ESQUERDO:
				coordenadaX = larguraMediaBox - larguraImagem;
				coordenadaY = alturaMediaBox - alturaImagem - 1f;
				break;
			case SUPERIOR_DIREITO:
				coordenadaX = 1f;
				coordenadaY = 1f;
				break;
			case SUPERIOR_ESQUERDO:
				coordenadaX = larguraMediaBox - larguraImagem;
				coordenadaY = 1f;
				break;
			default:
				break;
			}

			// Offsets are subtracted before the upper corner is derived, so the block keeps its
			// size.
			coordenadaX -= imagemX;
			coordenadaY -= imagemY;

			coordenadaX2 = coordenadaX + larguraImagem;
			coordenadaY2 = coordenadaY + alturaImagem;

		} else {
			/* Se for informado uma borda então é valida */

			switch(configuracaoImagem.getPosicaoBorda()) {
			// Borders are mirrored: left uses the right-edge layout, right the left, top the
			// bottom and bottom the top.
			case BORDA_ESQUERDA: {
				validateImageDimensions(larguraImagem, alturaMediaBox, alturaImagem, larguraMediaBox, imagemX, imagemY);
				float larguraTotalPaginaComAssinatura = 0;
				float alturaTotalPaginaComAssinatura = 0;
				larguraTotalPaginaComAssinatura = mediaBox.getWidth() - configuracaoImagem.getAlturaPontosPDF();
				alturaTotalPaginaComAssinatura = mediaBox.getHeight() - configuracaoImagem.getLarguraPontosPDF();
				coordenadaX = larguraTotalPaginaComAssinatura;
				coordenadaY = alturaTotalPaginaComAssinatura / 2;
				coordenadaX2 = coordenadaX + alturaImagem;
				coordenadaY2 = coordenadaY + larguraImagem;
				break;
			}
			case BORDA_DIREITA: {
				validateImageDimensions(larguraImagem, alturaMediaBox, alturaImagem, larguraMediaBox, imagemX, imagemY);
				float larguraTotalPaginaComAssinatura = 0;

				larguraTotalPaginaComAssinatura = mediaBox.getHeight() - configuracaoImagem.getLarguraPontosPDF();

				coordenadaX = 0;
				coordenadaY = larguraTotalPaginaComAssinatura / 2;

				coordenadaX2 = coordenadaX + alturaImagem;
				coordenadaY2 = coordenadaY + larguraImagem;

				break;
			}
			case BORDA_SUPERIOR: {
				validateImageDimensions(larguraImagem, larguraMediaBox, alturaImagem, alturaMediaBox, imagemX, imagemY);
				float larguraTotalPaginaComAssinatura = 0;
				larguraTotalPaginaComAssinatura = mediaBox.getWidth() - configuracaoImagem.getLarguraPontosPDF();
				coordenadaX = larguraTotalPaginaComAssinatura / 2;
				coordenadaX2 = coordenadaX + larguraImagem;
				coordenadaY2 = alturaImagem;
				break;

			}
			case BORDA_INFERIOR: {
				validateImageDimensions(larguraImagem, larguraMediaBox, alturaImagem, alturaMediaBox, imagemX, imagemY);
				float larguraTotalPaginaComAssinatura = 0;
				float alturaTotalPaginaComAssinatura = 0;

				larguraTotalPaginaComAssinatura = mediaBox.getWidth() - configuracaoImagem.getLarguraPontosPDF();
				alturaTotalPaginaComAssinatura = mediaBox.getHeight() - configuracaoImagem.getAlturaPontosPDF();

				coordenadaX = larguraTotalPaginaComAssinatura / 2;
				coordenadaY = alturaTotalPaginaComAssinatura;

				coordenadaX2 = coordenadaX + larguraImagem;
				coordenadaY2 = coordenadaY + alturaImagem;
				break;
			}
			default:
				break;
			}

		}

		return new float[] { coordenadaX, coordenadaY, coordenadaX2, coordenadaY2 };
	}

	/**
	 * For a page rotated 270 the block has swapped sides as at 90, with the corners mirrored;
	 * INFERIOR_DIREITO sits at (1, 1).
	 */
	private static float[] computeCoordinates270(ConfiguracaoImagem configuracaoImagem, PDRectangle mediaBox) throws ExcecaoPDF {

		float coordenadaX = 0f;
		float coordenadaY = 0f;
		float coordenadaX2 = 0f;
		float coordenadaY2 = 0f;

		float larguraImagem = configuracaoImagem.getLarguraPontosPDF();
		float larguraMediaBox = mediaBox.getWidth();
		float alturaImagem = configuracaoImagem.getAlturaPontosPDF();
		float alturaMediaBox = mediaBox.getHeight();
		float imagemX = configuracaoImagem.getXPontosPDF();
		float imagemY = configuracaoImagem.getYPontosPDF();

		if(configuracaoImagem.getPosicaoBorda() == null) {
			validateImageDimensions(larguraImagem, alturaMediaBox, alturaImagem, larguraMediaBox, imagemX, imagemY);

			switch(configuracaoImagem.getPosicaoImagem()) {
			case INFERIOR_DIREITO:
				coordenadaX = 1f;
				coordenadaY = 1f;
				break;
			case INFERIOR_ESQUERDO:
				coordenadaX = 1f;
				coordenadaY = alturaMediaBox - larguraImagem;
				break;
			case SUPERIOR_DIREITO:
				coordenadaX = larguraMediaBox - alturaImagem - 1f;
				coordenadaY = 1f;
				break;
			case SUPERIOR_ESQUERDO:
				coordenadaX = larguraMediaBox - alturaImagem - 1f;
				coordenadaY = alturaMediaBox - larguraImagem;
				break;
			default:
				break;
			}

			// The upper corner comes first, then the lower corner moves by plus imagemY on x and
			// minus imagemX on y, the opposite signs of the 90 case.
			coordenadaX2 = coordenadaX + alturaImagem + imagemY;
			coordenadaY2 = coordenadaY + larguraImagem - imagemX;

			coordenadaX += imagemY;
			coordenadaY -= imagemX;

		} else {
			switch(configuracaoImagem.getPosicaoBorda()) {
			// Left uses the top-edge layout, right the bottom, top the right and bottom the left.
			case BORDA_ESQUERDA: {
				validateImageDimensions(larguraImagem, larguraMediaBox, alturaImagem, alturaMediaBox, imagemX, imagemY);
				float larguraTotalPaginaComAssinatura = 0;
				float alturaTotalPaginaComAssinatura = 0;
				larguraTotalPaginaComAssinatura = mediaBox.getWidth() - configuracaoImagem.getLarguraPontosPDF();
				alturaTotalPaginaComAssinatura = mediaBox.getHeight() - configuracaoImagem.getAlturaPontosPDF();
				coordenadaX = larguraTotalPaginaComAssinatura / 2;
				coordenadaY = alturaTotalPaginaComAssinatura;
				coordenadaX2 = coordenadaX + larguraImagem;
				coordenadaY2 = coordenadaY + alturaImagem;
				break;
			}
			case BORDA_DIREITA: {
				validateImageDimensions(larguraImagem, larguraMediaBox, alturaImagem, alturaMediaBox, imagemX, imagemY);
				float larguraTotalPaginaComAssinatura = 0;
				larguraTotalPaginaComAssinatura = mediaBox.getWidth() - configuracaoImagem.getLarguraPontosPDF();
				coordenadaX = larguraTotalPaginaComAssinatura / 2;
				coordenadaX2 = coordenadaX + larguraImagem;
				coordenadaY2 = alturaImagem;
				break;

			}
			case BORDA_SUPERIOR: {
				validateImageDimensions(larguraImagem, alturaMediaBox, alturaImagem, larguraMediaBox, imagemX, imagemY);
				float larguraTotalPaginaComAssinatura = 0;
				float alturaTotalPaginaComAssinatura = 0;

				larguraTotalPaginaComAssinatura = mediaBox.getWidth() - configuracaoImagem.getAlturaPontosPDF();
				alturaTotalPaginaComAssinatura = mediaBox.getHeight() - configuracaoImagem.getLarguraPontosPDF();

				coordenadaX = larguraTotalPaginaComAssinatura;
				coordenadaY = alturaTotalPaginaComAssinatura / 2;

				coordenadaX2 = coordenadaX + alturaImagem;
				coordenadaY2 = coordenadaY + larguraImagem;

				break;
			}
			case BORDA_INFERIOR: {
				validateImageDimensions(larguraImagem, alturaMediaBox, alturaImagem, larguraMediaBox, imagemX, imagemY);
				float larguraTotalPaginaComAssinatura = 0;
				larguraTotalPaginaComAssinatura = mediaBox.getHeight() - configuracaoImagem.getLarguraPontosPDF();
				coordenadaX = 0;
				coordenadaY = larguraTotalPaginaComAssinatura / 2;
				coordenadaX2 = coordenadaX + alturaImagem;
				coordenadaY2 = coordenadaY + larguraImagem;
				break;
			}
			default:
				break;
			}

		}

		return new float[] { coordenadaX, coordenadaY, coordenadaX2, coordenadaY2 };
	}

	/**
	 * Any signature dictionary counts whatever its SubFilter, so a document timestamp counts here
	 * while getQuantidadeAssinaturas skips it.
	 */
	public boolean isAssinado(InputStream documentoIS) {
		try {
			PDDocument doc = PDDocument.load(documentoIS);
			boolean isSigned = !doc.getSignatureDictionaries().isEmpty();
			doc.close();
			return isSigned;
		} catch(Exception e) {
			// Any failure, an unreadable PDF included, returns false, so false alone does not show
			// the document is unsigned.
			return false;
		}
	}
}
