/*
 * Reads facts from PDF documents and prepares them for signing, using Apache PDFBox. It reports
 * page counts, page sizes, orientation, versions, certification level, signature counts, unsigned
 * signature fields and text positions, and it can add empty signature fields or stamp an image.
 * Several readers first buffer the input in a FileHandlerOutputStream and then load a PDDocument
 * from it. Placement logic is shared: resolveImagePage picks a 1-based page, computeImageRect
 * turns a ConfiguracaoImagem into a rectangle for the page rotation, and validateImageBounds
 * rejects sizes or offsets larger than the page. Field creation saves incrementally into a
 * temporary file, while image stamping does a full save.
 */
package br.com.seldetra.signer.pdf.util;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.io.TempFileInputStream;
import br.com.seldetra.comuns.io.UteisIO;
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
import org.apache.pdfbox.pdfparser.ParserType;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.common.COSArrayList;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.util.Matrix;

/**
 * Holds one instance list, validSubFilters, which the constructor fills and
 * getQuantidadeAssinaturas reads. Every other helper is stateless and works on the stream or
 * document it is given. A new PDDocument is loaded for each public call and closed before that
 * call returns.
 */
public class PDFUtil {

    /**
     * Closes the buffered copy of an input stream and ignores errors. The null guard lets finally
     * blocks call it even when getFileHandler threw before anything was assigned.
     */
    private static void closeQuietly(final FileHandlerOutputStream saida) {
        if (saida != null) {
            IOUtils.closeQuietly(saida);
        }
    }

	/**
	 * Walks trailer /Root, then /AcroForm, then /Fields with unchecked casts, so a document
	 * without an AcroForm or a Fields array fails here. getCamposAssinaturaVazios calls it only
	 * after PDFBox has found at least one signature field.
	 */
	private static COSArray getSignatureFieldsArray(PDDocument pdDocument) {
        return (COSArray) ((COSDictionary) ((COSDictionary) pdDocument.getDocument().getTrailer().getDictionaryObject(COSName.ROOT)).getDictionaryObject(COSName.ACRO_FORM)).getDictionaryObject(COSName.FIELDS);
	}

	/**
	 * Reads /Perms /DocMDP /Reference[0] /TransformParams /P from the catalog. Any missing link
	 * returns 0. The first reference entry may be a direct dictionary or an indirect object.
	 */
	private static int getCertificationLevel(PDDocument pdDocument) {

		COSDictionary permsDictionary = (COSDictionary) pdDocument.getDocumentCatalog().getCOSObject().getDictionaryObject("Perms");
		
		if (permsDictionary == null) {
            return 0;
		}

		COSDictionary docMDPDictionary = (COSDictionary) permsDictionary.getDictionaryObject("DocMDP");
		
		if (docMDPDictionary == null) {
			return 0;
		}

		COSArray referenceArray = (COSArray) docMDPDictionary.getDictionaryObject("Reference");
		
		if (referenceArray == null || referenceArray.size() == 0) {
			return 0;
		}

		COSDictionary referenceDictObj = (COSDictionary) referenceArray.getObject(0);

		// getObject(0) can give null, for example when the first entry is a null object, and that
		// case falls back to level 0 like every other missing link.
		if(referenceDictObj == null){
			return 0;
		}
				
		COSDictionary referenceDict = (COSDictionary) referenceDictObj.getDictionaryObject(COSName.getPDFName("TransformParams"));
		
		if (referenceDict == null) {
			return 0;
		}

		COSInteger accessPermissions = (COSInteger) referenceDict.getDictionaryObject(COSName.P);
		
		if (accessPermissions == null) {
			return 0;
		}
		
		// For a DocMDP certification the value is 1, 2 or 3. getTipoRestricao maps any other value
		// to null.
		int permInteger = accessPermissions.intValue();

        // On this path the document passed in is closed before the level is returned, so the
        // caller must not read from it afterwards. That is why getTipoRestricao wraps its own
        // later close in an ignore-all catch.
        try { pdDocument.close(); } catch (Exception ignored) { }

        return permInteger;
	}

    /**
     * Buffers the whole input stream through UteisIO under the "bry-pdf-" prefix. Callers can then
     * open the content with getInputStream as often as they need, for example once to copy it and
     * once to parse it. Any failure is rethrown with the file-handler creation key.
     */
    public FileHandlerOutputStream getFileHandler(final InputStream entrada) throws ExcecaoPDF {
        try {
            return UteisIO.getFileHandlerOutputStream("bry-pdf-", entrada);
        } catch (Exception generalException) {
           throw new ExcecaoPDF("excecao.signer.pdf.criacao.fileHandler", generalException);
        }
    }

	/**
	 * Checks the size and offset of an image against a page, all in PDF points. It throws when a
	 * value exceeds the page value by more than 0.0001. Signs are ignored because only absolute
	 * values are compared. The exception arguments are both numbers multiplied by 0.35 and
	 * formatted to four decimals.
	 */
	private static void validateImageBounds(final float imgWidth,final float pageWidth, final float imgHeight, final float pageHeight, final float imgX, final float imgY) throws ExcecaoPDF {
        // The default locale picks the decimal separator in the message arguments, so the same
        // error can show "208.2500" or "208,2500".
        final Locale locale = Locale.getDefault();

		// Example: an image 600 points wide on a 595-point page gives 5 > 0.0001, so it throws
		// with the arguments "210.0000" and "208.2500".
		if ((Math.abs(imgWidth) - Math.abs(pageWidth)) > 0.0001) {
			throw new ExcecaoPDF("excecao.signer.pdf.imagem.largura", String.format(locale, "%.4f", Math.abs(imgWidth * 0.35)), String.format(locale, "%.4f", Math.abs(pageWidth * 0.35)));
		}
        if ((Math.abs(imgHeight) - Math.abs(pageHeight)) > 0.0001) {
			throw new ExcecaoPDF("excecao.signer.pdf.imagem.altura", String.format(locale, "%.4f",Math.abs(imgHeight * 0.35)), String.format(locale, "%.4f",Math.abs(pageHeight * 0.35)));
		}
        // X is checked only against the page width and Y only against the page height. An image
        // whose X plus its width runs past the edge still passes this check.
        if ((Math.abs(imgX) - Math.abs(pageWidth)) > 0.0001) {
			throw new ExcecaoPDF("excecao.signer.pdf.imagem.x", String.format(locale, "%.4f",Math.abs(imgX * 0.35)), String.format(locale, "%.4f",Math.abs(pageWidth * 0.35)));
		}
        if ((Math.abs(imgY) - Math.abs(pageHeight)) > 0.0001) {
			throw new ExcecaoPDF("excecao.signer.pdf.imagem.y", String.format(locale, "%.4f",Math.abs(imgY * 0.35)), String.format(locale, "%.4f",Math.abs(pageHeight * 0.35)));
		}
	}

	/**
	 * Returns a 1-based page number. An explicit positive number wins and is clamped to the page
	 * count: 5 on a 3-page document gives 3. If the number is zero or negative, PRIMEIRA and TODAS
	 * give page 1, and any other PaginaImagem value gives the last page.
	 */
	private static int resolveImagePage(final ConfiguracaoImagem config, final int paginaCount) {
        final int paginaConvertida = config.getPaginaImagemInt();
        if (paginaConvertida > 0) {
           return (paginaConvertida > paginaCount) ? paginaCount : paginaConvertida;
        }

        final PaginaImagem paginaImagem = config.getPaginaImagem();
        if ((paginaImagem == PaginaImagem.PRIMEIRA) || (paginaImagem == PaginaImagem.TODAS)) {
            return 1;
        }
        return paginaCount;
    }

	/**
	 * Attaches the first widget of the field to the page's /Annots, creating the list when the
	 * page has none. The page is flagged so that an incremental save writes it.
	 */
	@SuppressWarnings("unchecked")
	private static void addWidgetToPage(final PDSignatureField field, final List<PDField> fields, 
            final PDPage paginaPDF) throws IOException {

		List<PDAnnotation> pageAnnots = paginaPDF.getAnnotations();
		
		if (pageAnnots == null) {
			pageAnnots = new COSArrayList<>();
		}
		// The list is set back even when it already existed, so a newly created COSArrayList
		// becomes the page's /Annots entry before the widget is added.
		paginaPDF.setAnnotations(pageAnnots);
		
		// The widget is skipped only when the annotation list and the field list are both
		// COSArrayList and hold equal contents. In every other case it is appended. When a field
		// is stamped on every page, this runs once per page for the same widget.
		if (((!(pageAnnots instanceof COSArrayList)) || (!(fields instanceof COSArrayList))) || (!(((COSArrayList<PDAnnotation>) pageAnnots).toList().equals(((COSArrayList<PDField>) fields).toList())))) {
			pageAnnots.add(field.getWidgets().get(0));
		}
		// saveIncremental writes only objects marked as needing an update, so without this flag
		// the changed /Annots would not reach the output.
		paginaPDF.getCOSObject().setNeedToBeUpdated(true);
	}

	/**
	 * Reports whether PDFBox finds at least one signature dictionary. Any failure, including a
	 * document that cannot be parsed, gives false rather than an exception.
	 */
	public boolean isAssinado(final InputStream adapter) {
        try {
            final PDDocument pdDocument = PDDocument.load(adapter, ParserType.VERIFYING);
            final List<PDSignature> signatureFields = pdDocument.getSignatureDictionaries();
            boolean isSigned = !signatureFields.isEmpty();
            pdDocument.close();
            return isSigned;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Compares the header version with the catalog /Version and returns the lower of the two.
     * Example: a 1.4 header with a 1.7 catalog entry returns 1.4.
     */
    public float getVersaoPDF(final InputStream entrada) throws ExcecaoPDF {

        if (entrada == null) {
            throw new ExcecaoPDF("excecao.signer.pdf.documento.ausente");
        }

        try {
            final PDDocument pdDocument = PDDocument.load(entrada, ParserType.VERIFYING);

            final float cosVersion = pdDocument.getDocument().getVersion();
            float dcVersion;
            try {
                // A missing catalog version makes parseFloat fail, and so does a text that is not
                // a number. In both cases dcVersion takes the header value, so the comparison
                // below returns that header value.
                dcVersion = Float.parseFloat(pdDocument.getDocumentCatalog().getVersion());
            } catch (Exception e) {
                dcVersion = cosVersion;
            }
            pdDocument.close();

            if (Float.compare(cosVersion, dcVersion) == 0) {
                return cosVersion;
            }
            return Math.min(dcVersion, cosVersion);

        } catch (Exception exception) {
           throw new ExcecaoPDF("excecao.signer.pdf.estrutura", exception);
        }
	}

    /**
     * Rewrites both the header version and the catalog version as 1.7, then does a full save to a
     * new temporary file and returns a stream over that file. The original stream is only read.
     */
    public InputStream atualizarPDF(final InputStream entrada) throws ExcecaoPDF {
		if (entrada == null) {
		    throw new ExcecaoPDF("excecao.signer.pdf.documento.ausente");
		}
		
		try {
		    final File arquivoTemporario = UteisIO.getArquivoTemporario("bry-pdf-", ".tmp");

            final PDDocument pdDocument = PDDocument.load(entrada, ParserType.VERIFYING);

			pdDocument.getDocument().setVersion(1.7f);
            pdDocument.getDocumentCatalog().setVersion("1.7");

            // A full save is used here rather than an incremental one, so the output is a
            // rewritten file and not the original bytes with an appended section.
            pdDocument.save(arquivoTemporario);
            pdDocument.close();
			return new TempFileInputStream(arquivoTemporario);
		} catch (Exception exception) {
			throw new ExcecaoPDF("excecao.signer.pdf.atualizar.documento", exception);
		}
	}

	/**
	 * Counts pages after buffering the input through getFileHandler. Only IOException is mapped to
	 * the structure key. An ExcecaoPDF from getFileHandler passes through unchanged.
	 */
	public int getNumeroPaginas(final InputStream entrada) throws ExcecaoPDF {
		if (entrada == null) {
            throw new ExcecaoPDF("excecao.signer.pdf.documento.ausente");
		}
		
		PDDocument document = null;
		int paginas;
		
		FileHandlerOutputStream saida = null;
		
		try {
            saida = getFileHandler(entrada);
            final InputStream adapter =  saida.getInputStream();
            document = PDDocument.load(adapter, ParserType.VERIFYING);
            // The buffered stream is closed as soon as parsing finishes. The handler itself is
            // released in finally, whether parsing succeeded or failed.
            adapter.close();
		    paginas = document.getNumberOfPages();
			document.close();
		} catch (IOException e) {
		    throw new ExcecaoPDF("excecao.signer.pdf.estrutura", e);
		} finally {
            closeQuietly(saida);
		}

		return paginas;
	}

	/**
	 * Returns the partial name PDFBox gives a new signature field in this form, or "Signature1"
	 * when the document has no AcroForm. The new field is never attached and nothing is saved, so
	 * the document is not changed.
	 */
	public String getNomeCampoAssinatura(final InputStream entrada) throws ExcecaoPDF {
		if (entrada == null) {
            throw new ExcecaoPDF("excecao.signer.pdf.documento.ausente");
		}
		
	    PDDocument document = null;
	    String name;

        FileHandlerOutputStream saida = null;

		try {
		    saida = getFileHandler(entrada);
            final InputStream adapter =  saida.getInputStream();
            document = PDDocument.load(adapter, ParserType.VERIFYING);
            adapter.close();
		    final PDDocumentCatalog pdCatalog = document.getDocumentCatalog();
			PDAcroForm acroForm = pdCatalog.getAcroForm();
		
			if (acroForm == null) {
			    document.close();
			    return "Signature1";
			}

			// The library names the field when it is created. Only the name is read here, and the
			// field is thrown away.
			PDSignatureField signatureField = new PDSignatureField(acroForm);
			name = signatureField.getPartialName();
			
			document.close();			
		} catch (IOException exception) {
		    throw new ExcecaoPDF("excecao.signer.pdf.estrutura", exception);
		} finally{
            closeQuietly(saida);
		}
		
		return name;
	}

	/**
	 * Lists the names of signature fields whose /V is absent, that is fields with no signature
	 * value yet. The list is empty when PDFBox finds no signature fields. Names keep the order of
	 * the /Fields array, and a repeated name is listed once.
	 */
	public List<String> getCamposAssinaturaVazios(final InputStream entrada) throws ExcecaoPDF {

		if (entrada == null) {
            throw new ExcecaoPDF("excecao.signer.pdf.documento.ausente");
		}
		
	    PDDocument document = null;
		List<PDSignatureField> signatureFields; 
		List<String> camposVazios = new ArrayList<>();
		
		FileHandlerOutputStream saida = null;
		
		try {
            saida = getFileHandler(entrada);
            final InputStream adapter =  saida.getInputStream();
            document = PDDocument.load(adapter, ParserType.VERIFYING);
            adapter.close();
			
		    try {
                // This check runs first because it guarantees that /AcroForm and /Fields exist
                // before getSignatureFieldsArray casts its way down to them.
                signatureFields = document.getSignatureFields();
		    } catch (IOException exception) {
		        throw new ExcecaoPDF(exception);
            }
	
            if (signatureFields.isEmpty()) {
                try { document.close(); } catch (Exception ignored) { }
                return camposVazios;
            }

            final COSArray campos = getSignatureFieldsArray(document);

            // Only the top-level entries of /Fields are inspected. A field whose /FT or /V sits on
            // a child in /Kids is not looked at.
            for (int i = 0; i < campos.size(); i++) {

                final COSDictionary campo = (COSDictionary) campos.getObject(i);
                final String fieldType = campo.getNameAsString("FT");

                if ("Sig".equals(fieldType)) {
                    final COSDictionary assinaturaDic = (COSDictionary) campo.getDictionaryObject(COSName.V);
                    final String nomeCampo = campo.getString(COSName.T);

                    // Example: entries A (Sig, no V), B (Sig, with V) and A again (Sig, no V) give
                    // ["A"]. A field with no /T gives a null name, and null is also added at most
                    // once.
                    if ((assinaturaDic == null) && (!camposVazios.contains(nomeCampo))) {
                        camposVazios.add(nomeCampo);
                    }
                }
            }

            try {
                document.close();
            } catch (Exception e) {
                // oculta a exceção, pois não é possível fechar o documento.
            }
		} catch (IOException exception) {
		    throw new ExcecaoPDF("excecao.signer.pdf.estrutura", exception);
        } finally {
            closeQuietly(saida);
        }
		
		return camposVazios;
	}

    /**
     * Same as getDimensoesPaginaPontosPDF for page 1.
     */
    public float[] getDimensoesDocumentoPontosPDF(final InputStream entrada) throws ExcecaoPDF {
		return getDimensoesPaginaPontosPDF(entrada, 1);
	}

    /**
     * Same as getDimensoesPaginaMilimetros for page 1.
     */
    public float[] getDimensoesDocumentoMilimetros(final InputStream entrada) throws ExcecaoPDF {
		return getDimensoesPaginaMilimetros(entrada, 1);
	}

    /**
     * Returns [width, height] of the media box in points, as the page is seen after its rotation.
     * The page number is 1-based. A page number outside 1..pages throws ExcecaoPDF with a literal
     * message rather than a message key.
     */
    public float[] getDimensoesPaginaPontosPDF(final InputStream entrada, final int numeroPagina) throws ExcecaoPDF {

		if (entrada == null) {
            throw new ExcecaoPDF("excecao.signer.pdf.documento.ausente");
		}

        FileHandlerOutputStream saida = null;
		PDRectangle pdRectangle;
		PDDocument document = null;	
		float[] dimensoes = new float[2];
		final InputStream adapter;
	
		try {
            saida = getFileHandler(entrada);
            adapter = saida.getInputStream();
			document = PDDocument.load(adapter, ParserType.SIGNING);
            adapter.close();

            if ((numeroPagina <= 0) || (document == null) || (numeroPagina > document.getNumberOfPages())) {
                try { document.close(); } catch (Exception ignored) { }
                throw new ExcecaoPDF("Número de página fornecido não é válido!");
            }

			pdRectangle = document.getPage(numeroPagina - 1).getMediaBox();
						
			final PDPage paginaPDF = document.getPage(numeroPagina - 1);

			final int rotation = paginaPDF.getRotation();		
			// Any rotation other than 0 or 180 swaps the two sides. Example: a 595 x 842 media box
			// with rotation 90 returns [842, 595].
			if ((rotation == 0) || (rotation == 180)) {
				dimensoes[0] = pdRectangle.getWidth();
				dimensoes[1] = pdRectangle.getHeight();
			}else {
				dimensoes[0] = pdRectangle.getHeight();
				dimensoes[1] = pdRectangle.getWidth();
			}
						
			try {
				document.close();
			} catch (Exception ignored) {
			}
			
		} catch (IOException e) {
		    throw new ExcecaoPDF("excecao.signer.pdf.estrutura", e);
		} finally {
            closeQuietly(saida);
		}

		return dimensoes;
	}

	/**
	 * Same algorithm as getDimensoesPaginaPontosPDF, but each side is multiplied by 0.35, and a
	 * bad page number uses the "pagina.invalida" key.
	 */
	public float[] getDimensoesPaginaMilimetros(final InputStream entrada, final int numeroPagina) throws ExcecaoPDF {
		if (entrada == null) {
            throw new ExcecaoPDF("excecao.signer.pdf.documento.ausente");
		}
		
	    PDDocument document = null;
		PDRectangle pdRectangle;
		float[] dimensoes = new float[2];

		FileHandlerOutputStream saida = null;
		final InputStream adapter;
		try {
            saida = getFileHandler(entrada);
            adapter = saida.getInputStream();
			document = PDDocument.load(adapter, ParserType.SIGNING);
            adapter.close();

            if ((numeroPagina <= 0) || (document == null) || (numeroPagina > document.getNumberOfPages())) {
                try { document.close(); } catch (Exception ignored) { }
                throw new ExcecaoPDF("excecao.signer.pdf.pagina.invalida");
            }

			pdRectangle = document.getPage(numeroPagina - 1).getMediaBox();
			
			final PDPage paginaPDF = document.getPage(numeroPagina - 1);
						
			int rotation = paginaPDF.getRotation();			
			if (rotation == 0 || rotation == 180) {
				// Example: a 595 x 842 page with rotation 0 gives [208.25, 294.7].
				dimensoes[0] = pdRectangle.getWidth() * 0.35f;
				dimensoes[1] = pdRectangle.getHeight() * 0.35f;
			}else {
				dimensoes[0] = pdRectangle.getHeight() * 0.35f;
				dimensoes[1] = pdRectangle.getWidth() * 0.35f;
			}
			
			/* 1mm = 72/25.4 PostScript points */			
			try { document.close(); } catch (Exception ignored) { }
			
		} catch (IOException e) {
		    throw new ExcecaoPDF("excecao.signer.pdf.estrutura", e);
		} finally {
            closeQuietly(saida);
		}

		return dimensoes;
	}

	/**
	 * Maps the DocMDP /P value to TipoRestricaoPDF. A document without a certification entry gives
	 * NENHUMA_RESTRICAO. A /P value outside 0..3 gives null, so callers must handle a null result.
	 */
	public TipoRestricaoPDF getTipoRestricao(final InputStream entrada) throws ExcecaoPDF {

		if (entrada == null) {
            throw new ExcecaoPDF("excecao.signer.pdf.documento.ausente");
		}

		PDDocument pdDocument = null;
		int permissionsLevel;
		TipoRestricaoPDF tipoRestricao;
		FileHandlerOutputStream saida = null;
	
		try {
            saida = getFileHandler(entrada);
            final InputStream adapter =  saida.getInputStream();
            pdDocument = PDDocument.load(adapter, ParserType.SIGNING);
            adapter.close();

            // getCertificationLevel may already have closed pdDocument by this point, which is why
            // this close ignores all errors.
            permissionsLevel = getCertificationLevel(pdDocument);
            try { pdDocument.close(); } catch (Exception ignored) { }

			switch (permissionsLevel) {

				case 1:
					tipoRestricao = TipoRestricaoPDF.DESABILITAR_QUALQUER_ALTERACAO;
					break;

				case 2:
					tipoRestricao = TipoRestricaoPDF.PERMITIR_SOMENTE_PREENCHIMENTO_FORMULARIOS;
					break;

				case 3:
					tipoRestricao = TipoRestricaoPDF.PERMITIR_COMENTARIOS_E_PREENCHIMENTO_FORMULARIOS;
					break;

				case 0:
					tipoRestricao = TipoRestricaoPDF.NENHUMA_RESTRICAO;
					break;

				default:
					tipoRestricao = null;
					break;
			}

		} catch (IOException exception) {
		    throw new ExcecaoPDF("excecao.signer.pdf.estrutura", exception);
        } finally {
            closeQuietly(saida);
		}

		return tipoRestricao;
	}

    /**
     * Counts signature dictionaries whose /SubFilter is in validSubFilters. Example: three
     * signatures, one of them with an unlisted SubFilter, give 2. A signature with no SubFilter is
     * not counted. On failure the document is closed before the exception is wrapped.
     */
    public int getQuantidadeAssinaturas(final InputStream entrada) throws ExcecaoPDF {
		if (entrada == null) {
            throw new ExcecaoPDF("excecao.signer.pdf.documento.ausente");
		}

		PDDocument pdDocument = null;
		int quantidade = 0;

		try {
            pdDocument = PDDocument.load(entrada, ParserType.VERIFYING);
			final List<PDSignature> signaturesDictionaries = pdDocument.getSignatureDictionaries();

            for (final PDSignature signature : signaturesDictionaries) {
                if (validSubFilters.contains(signature.getSubFilter())) {
                    quantidade++;
                }
            }

			pdDocument.close();

        } catch (Exception exception) {
            if (pdDocument != null) {
                try { pdDocument.close(); } catch (Exception ignored) { }
            }
			throw new ExcecaoPDF("excecao.signer.pdf.estrutura", exception);
		}

		return quantidade;
	}

    /**
     * Same as isPaginaRetrato for page 1.
     */
    public boolean isDocumentoRetrato(final InputStream entrada) throws ExcecaoPDF {
        return isPaginaRetrato(entrada, 1);
	}

    /**
     * Decides orientation from /Rotate alone: 0 or 180 is portrait, anything else is landscape. A
     * media box that is wider than it is tall still counts as portrait when it is not rotated. The
     * page number is 1-based, and a number out of range surfaces as the wrapped structure
     * exception.
     */
    public boolean isPaginaRetrato(final InputStream entrada, final int numeroPagina) throws ExcecaoPDF {
		if (entrada == null) {
            throw new ExcecaoPDF("excecao.signer.pdf.documento.ausente");
		}

		try {
            final PDDocument document = PDDocument.load(entrada, ParserType.SIGNING);

			final PDPage paginaPDF = document.getPage(numeroPagina - 1);

			final int rotation = paginaPDF.getRotation();
            document.close();
            return (rotation == 0) || (rotation == 180);
        } catch (Exception exception) {
			throw new ExcecaoPDF("excecao.signer.pdf.estrutura", exception);
		}
    }

    /**
     * SubFilter values that getQuantidadeAssinaturas accepts. The list is per instance and is
     * filled by the constructor.
     */
    private final List<String> validSubFilters = new ArrayList<>();

    public PDFUtil() {
        this.validSubFilters.add("ETSI.CAdES.detached");
        this.validSubFilters.add("PBAD.PAdES");
        this.validSubFilters.add("adbe.pkcs7.detached");
        this.validSubFilters.add("adbe.pkcs7.sha1");
    }

    /**
     * Adds one empty signature field with a widget and saves incrementally to a temporary file,
     * which it returns as a stream. A null or empty name becomes "ASSINATURA_BRY_" plus the
     * current milliseconds. Every failure, including the size check's own ExcecaoPDF, is rethrown
     * wrapped under the add-field key.
     */
    public InputStream adicionarCampoAssinatura(final InputStream entrada, final ConfiguracaoImagem config, final String campo) throws ExcecaoPDF {
        final PDRectangle retanguloAssinatura;
        COSDictionary cosObject;
        List<PDField> mirrorFields;
        FileOutputStream saida = null;
        InputStream adapter;
        PDDocument pdDocumentLoaded = null;
        FileHandlerOutputStream saidaFileHandler = null;
        int paginaCount;
        String nomeCampo = campo;
		
		if ((nomeCampo == null) || (nomeCampo.isEmpty())) {
            nomeCampo = "ASSINATURA_BRY_" + System.currentTimeMillis();
		}

		try {

			// Width and height must be positive in points. The error message reports them in
			// millimetres.
			if ((config.getLarguraPontosPDF() <= 0) || (config.getAlturaPontosPDF() <= 0)) {
			    throw new ExcecaoPDF("excecao.signer.pdf.imagem.tamanho.invalido", config.getLarguraMilimetros(), config.getAlturaMilimetros());
			}

            final File arquivoTemporario = UteisIO.getArquivoTemporario("bry-pdf-", ".tmp");
			
            // The input is buffered once and read twice. The first read copies the raw bytes into
            // the temporary file, and the second read parses the document.
            saidaFileHandler = this.getFileHandler(entrada);
            saida = new FileOutputStream(arquivoTemporario);
            adapter =  saidaFileHandler.getInputStream();
            // saida stays open after the copy. saveIncremental below writes into this same stream,
            // so the temporary file holds the copied bytes followed by whatever the save writes.
            IOUtils.copyLarge(adapter, saida);
            adapter.close();

            final InputStream adapterDocumento = saidaFileHandler.getInputStream();
            pdDocumentLoaded = PDDocument.load(adapterDocumento, ParserType.SIGNING);
            adapterDocumento.close();

            final PDDocumentCatalog pdCatalog = pdDocumentLoaded.getDocumentCatalog();
            final PDPageTree paginas = pdCatalog.getPages();

            // The page tree, the catalog and the AcroForm are flagged because an incremental save
            // writes only flagged objects, and each of them is changed below.
            paginas.getCOSObject().setNeedToBeUpdated(true);
			PDAcroForm acroForm = pdCatalog.getAcroForm();
            final List<PDField> existingFields;

            pdCatalog.getCOSObject().setNeedToBeUpdated(true);
			
			if (acroForm == null) {
			    acroForm = new PDAcroForm(pdDocumentLoaded);
				pdCatalog.setAcroForm(acroForm);
				existingFields = acroForm.getFields();
			}
            else{
                acroForm.getCOSObject().setNeedToBeUpdated(true);
                existingFields = acroForm.getFields();
            }

			// An empty field list is replaced by a new COSArrayList, so the list that setFields
			// receives later is backed by a COS array.
			if ( existingFields.equals(Collections.emptyList())){
				mirrorFields = new COSArrayList<>();
			}else {
				mirrorFields = existingFields;
			}


            // The AcroForm dictionary is made direct, which means it is written inline in the
            // catalog instead of as a separate indirect object.
            cosObject = acroForm.getCOSObject();
			cosObject.setDirect(true);
			cosObject.setNeedToBeUpdated(true);
			
			if (acroForm.getFields() == null) {
			    acroForm.setFields(new ArrayList<>());
			}

            // resolveImagePage returns a 1-based number, so one is subtracted to index the page
            // tree.
            paginaCount = resolveImagePage(config, paginas.getCount());
            final PDPage paginaPDF;

			paginaPDF = paginas.get(paginaCount - 1);

			// The check here uses the unrotated media box. computeImageRect repeats it, sometimes
			// with width and height swapped, so both checks must pass.
			validateImageBounds(config.getLarguraPontosPDF(), paginaPDF.getMediaBox().getWidth(), 
					config.getAlturaPontosPDF(), paginaPDF.getMediaBox().getHeight(), config.getXPontosPDF(), config.getYPontosPDF());

			retanguloAssinatura = computeImageRect(config, paginaPDF.getMediaBox(), paginaPDF.getRotation());

			final PDSignatureField field = new PDSignatureField(acroForm);
			field.getCOSObject().setNeedToBeUpdated(true);
			// The widget gets the rectangle and the page. Flag value 4 is the PDF Print annotation
			// flag, so the field appears when the document is printed.
			field.setPartialName(nomeCampo);
			((PDAnnotationWidget)field.getWidgets().get(0)).setRectangle(retanguloAssinatura);
			((PDAnnotationWidget)field.getWidgets().get(0)).setPage(paginaPDF);
			((PDAnnotationWidget)field.getWidgets().get(0)).setAnnotationFlags(4);
			
			// With a negative page number, or with TODAS, the same widget goes into /Annots of
			// every page. Otherwise it goes only on the resolved page.
			if(config.getPaginaImagemInt() < 0 || config.getPaginaImagem() == PaginaImagem.TODAS){
				for ( PDPage page : paginas){
                    addWidgetToPage(field, mirrorFields, page);
				}
			}else{
                addWidgetToPage(field, mirrorFields, paginas.get(paginaCount - 1));
			}
			// The field is added after the widget is placed, so the equality test in
			// addWidgetToPage compares the lists as they were before this field existed.
			mirrorFields.add(field);

			acroForm.getCOSObject().setNeedToBeUpdated(true);
			acroForm.getCOSObject().setDirect(true);
			acroForm.setFields(mirrorFields);
		
			// Incremental save appends the changes to saida. The stream is closed in finally,
			// after the TempFileInputStream has already been created over the file.
			pdDocumentLoaded.saveIncremental(saida);
			pdDocumentLoaded.close();
			return new TempFileInputStream(arquivoTemporario);

		} catch (Exception exception) {
			throw new ExcecaoPDF("excecao.signer.pdf.adicionar.campo.assinatura", exception);
		} finally {
			// The document may be closed a second time here after a successful save. The close is
			// wrapped to ignore errors, and the same block releases the buffered input and the
			// file stream.
			IOUtils.closeQuietly(saida);
			closeQuietly(saidaFileHandler);
			if (pdDocumentLoaded != null) {
				try { pdDocumentLoaded.close(); } catch (Exception ignored) { }
			}
		}
				
	}

    /**
     * Adds one signature field for each configuration in one incremental save. camposAssinaturas
     * is matched to configs by index and may be changed in place, so the caller's list must be
     * mutable whenever it is shorter than configs or holds null or empty names.
     */
    public InputStream adicionarCamposAssinaturas(final InputStream entrada, final List<ConfiguracaoImagem> configs, final List<String> camposAssinaturas) throws ExcecaoPDF {
		
		// Rejects repeated names before any work starts. Example: ["A", null, "A"] throws for "A".
		// Null entries are never reported as duplicates, and names generated later in the loop are
		// not checked here.
		for(int i = 0; i < camposAssinaturas.size() - 1; i++) {
			for (int j = i + 1; j < camposAssinaturas.size(); j++) {
				if ((camposAssinaturas.get(i) != null) && camposAssinaturas.get(i).equals(camposAssinaturas.get(j))) {
				    throw new ExcecaoPDF("excecao.signer.pdf.campos.duplicados", camposAssinaturas.get(i));
				}
			}
		}
			
		PDRectangle retanguloAssinatura;
        List<PDField> mirrorFields;
		FileOutputStream saida = null;
        InputStream adapter;
        PDDocument pdDocumentLoaded = null;
        FileHandlerOutputStream saidaFileHandler = null;
		final List<PDField> existingFields;
		
		try {

            final File arquivoTemporario = UteisIO.getArquivoTemporario("bry-pdf-", ".tmp");

            saidaFileHandler = this.getFileHandler(entrada);
            saida = new FileOutputStream(arquivoTemporario);
            adapter =  saidaFileHandler.getInputStream();
            IOUtils.copyLarge(adapter, saida);
            adapter.close();

            final InputStream adapterDocumento = saidaFileHandler.getInputStream();
            pdDocumentLoaded = PDDocument.load(adapterDocumento, ParserType.SIGNING);
            adapterDocumento.close();

            final PDDocumentCatalog pdDocumentCatalog = pdDocumentLoaded.getDocumentCatalog();
            final PDPageTree paginas = pdDocumentCatalog.getPages();

            paginas.getCOSObject().setNeedToBeUpdated(true);

            PDAcroForm acroForm = pdDocumentCatalog.getAcroForm();
            pdDocumentCatalog.getCOSObject().setNeedToBeUpdated(true);
			
			if (acroForm == null) {
			    acroForm = new PDAcroForm(pdDocumentLoaded);
				pdDocumentCatalog.setAcroForm(acroForm);
                existingFields = acroForm.getFields();
            }
            else{
                acroForm.getCOSObject().setNeedToBeUpdated(true);
                existingFields = acroForm.getFields();
            }

			// Unlike the single-field method, an empty field list is installed on the form at
			// once, so later setFields calls and this list refer to the same COS array.
			if (existingFields.equals(Collections.emptyList())){
				mirrorFields = new COSArrayList<>();
				acroForm.setFields(mirrorFields);
			}
            else{
                mirrorFields = existingFields;
			}

			final COSDictionary cosObject = acroForm.getCOSObject();
			cosObject.setDirect(true);
			cosObject.setNeedToBeUpdated(true);
			
			if (acroForm.getFields() == null) {			    
			    acroForm.setFields(new ArrayList<>());
			}

            // Every configuration is checked and placed in turn. An exception partway through
            // aborts the call and nothing is saved.
            for (int nAssinatura = 0; nAssinatura < configs.size(); nAssinatura++) {

                final ConfiguracaoImagem config = configs.get(nAssinatura);

				if ((config.getLarguraPontosPDF() <= 0) || (config.getAlturaPontosPDF() <= 0)) {
                    throw new ExcecaoPDF("excecao.signer.pdf.imagem.tamanho.invalido", config.getLarguraMilimetros(), config.getAlturaMilimetros());
				}

				// A missing name is appended. Example: configs of size 3 with names ["X"] end up
				// as ["X", "ASSINATURA_BRY_<ms>_1", "ASSINATURA_BRY_<ms>_2"]. The index suffix
				// keeps names created in the same millisecond apart.
				if(camposAssinaturas.size() < nAssinatura + 1) {
					camposAssinaturas.add("ASSINATURA_BRY_" + System.currentTimeMillis() + "_" + nAssinatura);
				}
				
				// A null or empty name at this index is replaced in place, using the same
				// millisecond-plus-index pattern.
				if(camposAssinaturas.get(nAssinatura) == null || (camposAssinaturas.get(nAssinatura).isEmpty())) {
					camposAssinaturas.set(nAssinatura, "ASSINATURA_BRY_" + System.currentTimeMillis() + "_" + nAssinatura);
				}

				String nomeCampo = camposAssinaturas.get(nAssinatura);
                final int pagina;
                final PDPage paginaPDF;

				// Each configuration resolves its own page, so fields can land on different pages
				// in one call.
				pagina = resolveImagePage(config, paginas.getCount());
				paginaPDF = paginas.get(pagina - 1);
				
				validateImageBounds(config.getLarguraPontosPDF(), paginaPDF.getMediaBox().getWidth(), 
						config.getAlturaPontosPDF(), paginaPDF.getMediaBox().getHeight(), config.getXPontosPDF(), config.getYPontosPDF());
				
				retanguloAssinatura = computeImageRect(config, paginaPDF.getMediaBox(), paginaPDF.getRotation());
		
				final PDSignatureField field = new PDSignatureField(acroForm);
				field.getCOSObject().setNeedToBeUpdated(true);
				field.setPartialName(nomeCampo);
				((PDAnnotationWidget)field.getWidgets().get(0)).setRectangle(retanguloAssinatura);
				((PDAnnotationWidget)field.getWidgets().get(0)).setPage(paginaPDF);
				((PDAnnotationWidget)field.getWidgets().get(0)).setAnnotationFlags(4);
				
				// A negative page number, or TODAS, puts this field's widget on every page.
				// Otherwise only the resolved page gets it.
				if(config.getPaginaImagemInt() < 0 || config.getPaginaImagem() == PaginaImagem.TODAS){
					for ( PDPage page : paginas){
                        addWidgetToPage(field, mirrorFields, page);
					}
				}else{
                    addWidgetToPage(field, mirrorFields, paginas.get(pagina - 1));
				}
				mirrorFields.add(field);
            }

			acroForm.getCOSObject().setNeedToBeUpdated(true);
			acroForm.getCOSObject().setDirect(true);
			acroForm.setFields(mirrorFields);
		
			pdDocumentLoaded.saveIncremental(saida);
			pdDocumentLoaded.close();
			return new TempFileInputStream(arquivoTemporario);

		} catch (ExcecaoPDF pdf) {
		    throw pdf;
		} catch (Exception generalException) {
			throw new ExcecaoPDF("excecao.signer.pdf.adicionar.campo.assinatura", generalException);
		} finally {
			IOUtils.closeQuietly(saida);
			closeQuietly(saidaFileHandler);
			if (pdDocumentLoaded != null) {
				try { pdDocumentLoaded.close(); } catch (Exception ignored) { }
			}
		}
		
	}

	
    /**
     * Draws the configured image onto one page or onto every page, does a full save to a temporary
     * file, and returns a stream from a new FileHandlerOutputStream that holds those bytes. The
     * caller's input stream is closed here. Any failure is wrapped under the visible-image key.
     */
    public InputStream adicionarImagem(final InputStream entrada, final ConfiguracaoImagem config) throws ExcecaoPDF {
        PDDocument document = null;

        try {
            // The document is parsed with temporary-file-only memory settings, so its buffers do
            // not live on the heap.
            document= PDDocument.load(entrada, MemoryUsageSetting.setupTempFileOnly());

            final File arquivoTemporario = UteisIO.getArquivoTemporario("bry-pdf-", ".tmp");
            final int paginaParaImagem = resolveImagePage(config, document.getNumberOfPages());
            // Every page is drawn on only when the page number is exactly 0 and the mode is TODAS.
            // With a negative number and TODAS, resolveImagePage gives page 1, so only that page
            // gets the image.
            if(config.getPaginaImagemInt() == 0 && config.getPaginaImagem() == PaginaImagem.TODAS) {
                for(final PDPage paginaAtual : document.getPages()){
                    drawImageOnPage(config, document, paginaAtual);
                }
            }
            else{
                drawImageOnPage(config, document, document.getPages().get(paginaParaImagem - 1));
            }

            document.save(arquivoTemporario);
            document.close();
            // The input is closed only after a successful save. On failure the caller's stream
            // stays open.
            entrada.close();

			final InputStream arquivoTemporarioInputStream = new TempFileInputStream(arquivoTemporario);
            // The saved bytes are copied into a new handler so the temporary file can be deleted
            // before returning.
            final FileHandlerOutputStream fileHandler = new FileHandlerOutputStream("bry-pdf-");
			IOUtils.copyLarge(arquivoTemporarioInputStream, fileHandler);
            arquivoTemporarioInputStream.close();

			// If the file cannot be deleted now, for example because a stream still holds it open,
			// it is scheduled for deletion when the JVM exits.
			if (!arquivoTemporario.delete()) {
				arquivoTemporario.deleteOnExit();
			}
            arquivoTemporarioInputStream.close();
			return fileHandler.getTempInputStream();
			
		} catch (Exception exception) {
			throw new ExcecaoPDF("excecao.signer.pdf.inicializar.imagem.visivel", exception);
		}
	}

    /**
     * Finds occurrence numeroOcorrencia of texto across the whole document and returns the
     * extractor's posicaoX and posicaoY, read after getText has run. The document is loaded with
     * plain PDDocument.load, without a ParserType.
     */
    public float[] getPosicaoTexto(final InputStream entrada, final int numeroOcorrencia, final String texto) throws ExcecaoPDF {
		try {
            final PDDocument document = PDDocument.load(entrada);

            final ExtratorPosicaoTexto extractor = new ExtratorPosicaoTexto(numeroOcorrencia, texto);
            extractor.getText(document);

            document.close();

            return new float[]{extractor.posicaoX, extractor.posicaoY};
        } catch (Exception exception) {
			throw new ExcecaoPDF("excecao.signer.pdf.estrutura", exception);
		}
    }

    /**
     * Same as the three-argument version, but the search can begin at a given page.
     */
    public float[] getPosicaoTexto(final InputStream entrada, final int numeroOcorrencia, final String texto, final int pagina) throws ExcecaoPDF {
        try {
            final PDDocument document = PDDocument.load(entrada);

            final ExtratorPosicaoTexto extractor = new ExtratorPosicaoTexto(numeroOcorrencia, texto);

            // The start page is set only for 1 < pagina <= page count. Any value outside that
            // range makes the search start at page 1.
            if ((pagina > 1) && (pagina <= document.getNumberOfPages())) {
                extractor.setStartPage(pagina);
            }

            extractor.getText(document);

            document.close();

            return new float[]{extractor.posicaoX, extractor.posicaoY};
        } catch (Exception exception) {
            throw new ExcecaoPDF("excecao.signer.pdf.estrutura", exception);
        }
    }

    /**
     * Same search, but with ULTIMA it starts at the last page. Every other PaginaImagem value
     * searches from page 1.
     */
    public float[] getPosicaoTexto(final InputStream entrada, final int numeroOcorrencia, final String texto, final PaginaImagem paginaImagem) throws ExcecaoPDF {
        try {
            final PDDocument document = PDDocument.load(entrada);

            final ExtratorPosicaoTexto extractor = new ExtratorPosicaoTexto(numeroOcorrencia, texto);

            if (paginaImagem == PaginaImagem.ULTIMA) {
                extractor.setStartPage(document.getNumberOfPages());
            }

            extractor.getText(document);

            document.close();

            return new float[]{extractor.posicaoX, extractor.posicaoY};
        } catch (Exception exception) {
            throw new ExcecaoPDF("excecao.signer.pdf.estrutura", exception);
        }
    }

    /**
     * Stamps the configured image on one page. It computes the rectangle for the page rotation,
     * scales the image to fit that rectangle while keeping its aspect ratio, centres it, and
     * rotates it to match the page rotation and the chosen border.
     */
    private void drawImageOnPage(final ConfiguracaoImagem config,final PDDocument document,
                final PDPage paginaPDF) throws ExcecaoPDF, IOException {
            final PDRectangle retanguloImagem;
            PDImageXObject imagemPDF;

            retanguloImagem = computeImageRect(config, paginaPDF.getMediaBox(),paginaPDF.getRotation());

            // An image format PDFBox cannot read raises IllegalArgumentException, which is mapped
            // to the unsupported-format key. A read error is mapped to the stream-read key.
            try {
                /* The image format is detected from the file content. */
                imagemPDF = PDImageXObject.createFromFileByContent(config.getImagemAsFileHandler().getFile(), document);
            } catch (IllegalArgumentException e) {
                throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.formato.nao.suportado");
            } catch (IOException exception) {
                throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.stream.ler", exception);
            }

            // The content is appended after the page's existing stream. The last two arguments ask
            // PDFBox to compress it and to reset the graphics context, so earlier transforms on
            // the page do not move the image.
            final PDPageContentStream content = new PDPageContentStream(document, paginaPDF, PDPageContentStream.AppendMode.APPEND, true, true);

            final float larguraArea = retanguloImagem.getWidth();
            final float alturaArea = retanguloImagem.getHeight();

            final int rotation = paginaPDF.getRotation();

            try {
                content.saveGraphicsState();

                float suggestedImageScaleFactorWidth;
                float suggestedImageScaleFactorHeight;

                // Border mode means BORDA_DIREITA or BORDA_ESQUERDA, where the image runs along a
                // side edge.
                final PosicaoBorda posicaoBorda = config.getPosicaoBorda();
                final boolean modoRotacao = (posicaoBorda != null)
                        && ((posicaoBorda == PosicaoBorda.BORDA_DIREITA) || (posicaoBorda == PosicaoBorda.BORDA_ESQUERDA));

                /* With the image rotated relative to the page, width and height are swapped. */
                if ((modoRotacao && ((rotation == 0) || (rotation == 180)))
                        || (((rotation == 90) || (rotation == 270)) && !modoRotacao)) {

                    suggestedImageScaleFactorWidth = imagemPDF.getHeight();
                    suggestedImageScaleFactorHeight = imagemPDF.getWidth();

                } else {

                    suggestedImageScaleFactorWidth = imagemPDF.getWidth();
                    suggestedImageScaleFactorHeight = imagemPDF.getHeight();
                }

                // The scale is the smaller of the two axis ratios, so the whole image fits.
                // Example: a 150 x 60 area and a 300 x 300 image give min(0.5, 0.2) = 0.2.
                final float escala = Math.min(larguraArea / suggestedImageScaleFactorWidth, alturaArea / suggestedImageScaleFactorHeight);

                // The offsets centre the scaled image on the leftover space. In the example above
                // the image is drawn 60 x 60, so X = (150 - 60) / 2 = 45 and Y = 0.
                final float deslocamentoX = ((larguraArea - (escala * suggestedImageScaleFactorWidth)) / 2.0f);
                final float deslocamentoY = ((alturaArea - (escala * suggestedImageScaleFactorHeight)) / 2.0f);

                try {
                    // Each case builds one matrix that both rotates and moves the origin to a
                    // corner of the rectangle, then scales by escala. Negative rotations are
                    // treated like their positive equivalents, and 0 or any other value falls to
                    // default.
                    switch (rotation) {
                        case 90:
                        case -270:

                            // In border mode the rotation also depends on getRotacaoImagem.
                            // ANTI_HORARIO_90_GRAUS picks one angle and any other value picks the
                            // opposite one.
                            if ((posicaoBorda == PosicaoBorda.BORDA_DIREITA) || (posicaoBorda == PosicaoBorda.BORDA_ESQUERDA)) {
                                if (config.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS) {
                                    content.transform(Matrix.getRotateInstance(Math.toRadians(180), retanguloImagem.getLowerLeftX() + retanguloImagem.getWidth() - deslocamentoX,
                                            retanguloImagem.getLowerLeftY() + retanguloImagem.getHeight() - deslocamentoY));
                                } else {
                                    content.transform(Matrix.getRotateInstance(Math.toRadians(0), retanguloImagem.getLowerLeftX() + deslocamentoX,
                                            retanguloImagem.getLowerLeftY() + deslocamentoY));
                                }
                            } else {
                                content.transform(Matrix.getRotateInstance(Math.toRadians(90), retanguloImagem.getLowerLeftX() + retanguloImagem.getWidth() - deslocamentoX,
                                        retanguloImagem.getLowerLeftY() - deslocamentoY));
                            }

                            content.transform(Matrix.getScaleInstance(escala, escala));

                            break;
                        case 180:
                        case -180:

                            if ((posicaoBorda == PosicaoBorda.BORDA_DIREITA) || (posicaoBorda == PosicaoBorda.BORDA_ESQUERDA)) {
                                if (config.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS) {
                                    content.transform(Matrix.getRotateInstance(Math.toRadians(-90), retanguloImagem.getLowerLeftX() + deslocamentoX,
                                            retanguloImagem.getLowerLeftY() + retanguloImagem.getHeight() + deslocamentoY));
                                } else {
                                    content.transform(Matrix.getRotateInstance(Math.toRadians(90), retanguloImagem.getLowerLeftX() + retanguloImagem.getWidth() - deslocamentoX,
                                            retanguloImagem.getLowerLeftY() - deslocamentoY));
                                }
                            } else {
                                content.transform(Matrix.getRotateInstance(Math.toRadians(180), retanguloImagem.getLowerLeftX() + retanguloImagem.getWidth() - deslocamentoX,
                                        retanguloImagem.getLowerLeftY() + retanguloImagem.getHeight() - deslocamentoY));
                            }

                            content.transform(Matrix.getScaleInstance(escala, escala));

                            break;
                        case 270:
                        case -90:

                            if ((posicaoBorda == PosicaoBorda.BORDA_DIREITA) || (posicaoBorda == PosicaoBorda.BORDA_ESQUERDA)) {
                                if (config.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS) {
                                    content.transform(Matrix.getRotateInstance(Math.toRadians(0), retanguloImagem.getLowerLeftX() + deslocamentoX,
                                            retanguloImagem.getLowerLeftY() + deslocamentoY));
                                } else {
                                    content.transform(Matrix.getRotateInstance(Math.toRadians(180), retanguloImagem.getLowerLeftX() + retanguloImagem.getWidth() - deslocamentoX,
                                            retanguloImagem.getLowerLeftY() + retanguloImagem.getHeight() - deslocamentoY));
                                }
                            } else {
                                content.transform(Matrix.getRotateInstance(Math.toRadians(270), retanguloImagem.getLowerLeftX() + deslocamentoX,
                                        retanguloImagem.getLowerLeftY() + retanguloImagem.getHeight() + deslocamentoY));
                            }

                            content.transform(Matrix.getScaleInstance(escala, escala));

                            break;
                        default:

                            if ((posicaoBorda == PosicaoBorda.BORDA_DIREITA) || (posicaoBorda == PosicaoBorda.BORDA_ESQUERDA)) {
                                if (config.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS) {
                                    content.transform(Matrix.getRotateInstance(Math.toRadians(90), retanguloImagem.getLowerLeftX() + retanguloImagem.getWidth() - deslocamentoX,
                                            retanguloImagem.getLowerLeftY() + deslocamentoY));
                                } else {
                                    content.transform(Matrix.getRotateInstance(Math.toRadians(-90), retanguloImagem.getLowerLeftX() + deslocamentoX,
                                            retanguloImagem.getLowerLeftY() + retanguloImagem.getHeight() + deslocamentoY));
                                }
                            } else {
                                // No rotation and no border: a plain move to the lower-left corner
                                // of the rectangle plus the centring offsets.
                                content.transform(Matrix.getTranslateInstance(retanguloImagem.getLowerLeftX() + deslocamentoX, retanguloImagem.getLowerLeftY() + deslocamentoY));
                            }

                            content.transform(Matrix.getScaleInstance(escala, escala));
                    }

                    // The image is drawn in its own pixel units at the origin. The matrices set
                    // above then rotate it, move it and scale it by escala to fit the rectangle.
                    content.drawImage(imagemPDF, 0, 0, imagemPDF.getWidth(), imagemPDF.getHeight());
                } catch (IOException exception) {
                    // On a write failure the stream is closed before the error is wrapped. The
                    // outer catch closes it again for errors raised outside this block.
                    content.close();
                    throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.stream.escrever", exception);
                }

                content.close();
            } catch (IOException exception) {
                content.close();
                throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.stream.escrever", exception);
            }

    }
	
    /**
     * Runs the same scaling, centring and rotation as drawImageOnPage on a content stream the
     * caller already opened, with the area size passed in. It saves the graphics state first. The
     * stream is closed only when a write fails, so on success the caller owns the stream and must
     * close it.
     */
    private static void drawScaledImage(final PDPageContentStream conteudo, final PDImageXObject imagemPDF,  final float larguraArea,
                                        final float alturaArea, final ConfiguracaoImagem config, final int rotacao, final PDRectangle retanguloImagem) throws IOException, ExcecaoPDF {
        conteudo.saveGraphicsState();

		float suggestedImageScaleFactorWidth;
		float suggestedImageScaleFactorHeight;
		
		final PosicaoBorda posicaoBorda = config.getPosicaoBorda();
		final boolean modoRotacao = (posicaoBorda != null) && 
				((posicaoBorda == PosicaoBorda.BORDA_DIREITA) || (posicaoBorda == PosicaoBorda.BORDA_ESQUERDA));
		
		if (( modoRotacao && ((rotacao == 0) || (rotacao == 180))) || (((rotacao == 90) || (rotacao == 270))	&& (!modoRotacao))) {
			
			suggestedImageScaleFactorWidth = imagemPDF.getHeight();
			suggestedImageScaleFactorHeight = imagemPDF.getWidth();
			
        } else {

			suggestedImageScaleFactorWidth = imagemPDF.getWidth();
			suggestedImageScaleFactorHeight = imagemPDF.getHeight();
        }

		// Same fit rule as in drawImageOnPage: with a 150 x 50 area and a 600 x 200 image, both
		// ratios are 0.25, and both offsets are 0.
		final float escala = Math.min(larguraArea / suggestedImageScaleFactorWidth,
		        alturaArea / suggestedImageScaleFactorHeight);

		final float deslocamentoX = ((larguraArea - (escala * suggestedImageScaleFactorWidth))
				/ 2f);
		final float deslocamentoY = ((alturaArea - (escala * suggestedImageScaleFactorHeight))
				/ 2f);
		
		try{

			switch (rotacao) {
				case 90:
				case -270:

					if (( posicaoBorda == PosicaoBorda.BORDA_DIREITA ) || ( posicaoBorda == PosicaoBorda.BORDA_ESQUERDA)){
						if (config.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS){
							conteudo.transform(Matrix.getRotateInstance(Math.toRadians(180),
									retanguloImagem.getLowerLeftX() + retanguloImagem.getWidth() - deslocamentoX,
									retanguloImagem.getLowerLeftY() + retanguloImagem.getHeight() - deslocamentoY));
						}else{
							conteudo.transform(Matrix.getRotateInstance(Math.toRadians(0),
									retanguloImagem.getLowerLeftX() + deslocamentoX,
									retanguloImagem.getLowerLeftY() + deslocamentoY));
						}
					}else{
						conteudo.transform(Matrix.getRotateInstance(Math.toRadians(90),
								retanguloImagem.getLowerLeftX() + retanguloImagem.getWidth() - deslocamentoX,
								retanguloImagem.getLowerLeftY() - deslocamentoY));
					}
						
					conteudo.transform(Matrix.getScaleInstance(escala, escala));

					break;
				case 180:
				case -180:
						
					if (( posicaoBorda == PosicaoBorda.BORDA_DIREITA ) || ( posicaoBorda == PosicaoBorda.BORDA_ESQUERDA)){
						if (config.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS){
							conteudo.transform(Matrix.getRotateInstance(Math.toRadians(-90),
									retanguloImagem.getLowerLeftX() + deslocamentoX,
									retanguloImagem.getLowerLeftY() + retanguloImagem.getHeight() + deslocamentoY));
						}else{
							conteudo.transform(Matrix.getRotateInstance(Math.toRadians(90),
									retanguloImagem.getLowerLeftX() + retanguloImagem.getWidth() - deslocamentoX,
									retanguloImagem.getLowerLeftY() - deslocamentoY));
						}
					}else{
						conteudo.transform(
								Matrix.getRotateInstance(Math.toRadians(180),
										retanguloImagem.getLowerLeftX() + retanguloImagem.getWidth() - deslocamentoX,
										retanguloImagem.getLowerLeftY() + retanguloImagem.getHeight() - deslocamentoY));
					}

					conteudo.transform(Matrix.getScaleInstance(escala, escala));

					break;
				case 270:
				case -90:

					if (( posicaoBorda == PosicaoBorda.BORDA_DIREITA ) || ( posicaoBorda == PosicaoBorda.BORDA_ESQUERDA)){
						if (config.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS){
							conteudo.transform(Matrix.getRotateInstance(Math.toRadians(0),
									retanguloImagem.getLowerLeftX() + deslocamentoX,
									retanguloImagem.getLowerLeftY() + deslocamentoY));
						}else{
							conteudo.transform(Matrix.getRotateInstance(Math.toRadians(180),
									retanguloImagem.getLowerLeftX() + retanguloImagem.getWidth() - deslocamentoX,
									retanguloImagem.getLowerLeftY() + retanguloImagem.getHeight() - deslocamentoY));
						}
					}else{
						conteudo.transform(Matrix.getRotateInstance(Math.toRadians(270),
								retanguloImagem.getLowerLeftX() + deslocamentoX,
								retanguloImagem.getLowerLeftY() + retanguloImagem.getHeight() + deslocamentoY));
					}

					conteudo.transform(Matrix.getScaleInstance(escala, escala));

					break;
				default:

					if (( posicaoBorda == PosicaoBorda.BORDA_DIREITA ) || ( posicaoBorda == PosicaoBorda.BORDA_ESQUERDA)){
						if (config.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS){
							conteudo.transform(Matrix.getRotateInstance(Math.toRadians(90),
									retanguloImagem.getLowerLeftX() + retanguloImagem.getWidth() - deslocamentoX,
									retanguloImagem.getLowerLeftY() + deslocamentoY));
						}else{
							conteudo.transform(Matrix.getRotateInstance(Math.toRadians(-90),
									retanguloImagem.getLowerLeftX() + deslocamentoX,
									retanguloImagem.getLowerLeftY() + retanguloImagem.getHeight() + deslocamentoY));
						}
					}else{
						conteudo.transform(Matrix.getTranslateInstance(retanguloImagem.getLowerLeftX() + deslocamentoX,
								retanguloImagem.getLowerLeftY() + deslocamentoY));
					}					

					conteudo.transform(Matrix.getScaleInstance(escala, escala));
			}
			
			// The final drawImage call is inside the try, so its failure also closes the stream
			// and is wrapped with the stream-write key.
			conteudo.drawImage(imagemPDF, 0, 0, imagemPDF.getWidth(), imagemPDF.getHeight());
		} catch (IOException exception) {
            conteudo.close();
			throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.stream.escrever", exception);
		}

	}

    /**
     * Returns the margin on each side when a value scaled by escala is centred in a span. Example:
     * (150 - 0.2 * 300) / 2 = 45.
     */
    private static float computeCenteredOffset (final float valor,  final float escala,
                                                final float mediaBox) {
        return (mediaBox - (escala * valor)) / 2f;
    }

    /**
     * Applies the same rotate-or-move matrix followed by the scale that drawImageOnPage uses,
     * picked by rotation, border and image rotation. The Y offset is passed before the X offset,
     * so callers must pass them in that order.
     */
    private static void applyImageTransform (final PDPageContentStream conteudo,
                                             final ConfiguracaoImagem config,
                                             final PDRectangle retanguloImagem,
                                             final int rotacao,
                                             final float escala,
                                             final float deslocamentoY,
                                             final float deslocamentoX) throws IOException {

        switch (rotacao) {
            case 90:
            case -270:

                if (( config.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA ) || ( config.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA)){
                    if (config.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS){
                        conteudo.transform(Matrix.getRotateInstance(Math.toRadians(180),
                                retanguloImagem.getLowerLeftX() + retanguloImagem.getWidth() - deslocamentoX,
                                retanguloImagem.getLowerLeftY() + retanguloImagem.getHeight() - deslocamentoY));
                    }else{
                        conteudo.transform(Matrix.getRotateInstance(Math.toRadians(0),
                                retanguloImagem.getLowerLeftX() + deslocamentoX,
                                retanguloImagem.getLowerLeftY() + deslocamentoY));
                    }
                }else{
                    conteudo.transform(Matrix.getRotateInstance(Math.toRadians(90),
                            retanguloImagem.getLowerLeftX() + retanguloImagem.getWidth() - deslocamentoX,
                            retanguloImagem.getLowerLeftY() - deslocamentoY));
                }

                conteudo.transform(Matrix.getScaleInstance(escala, escala));

                break;
            case 180:
            case -180:

                if (( config.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA ) || ( config.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA)){
                    if (config.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS){
                        conteudo.transform(Matrix.getRotateInstance(Math.toRadians(-90),
                                retanguloImagem.getLowerLeftX() + deslocamentoX,
                                retanguloImagem.getLowerLeftY() + retanguloImagem.getHeight() + deslocamentoY));
                    }else{
                        conteudo.transform(Matrix.getRotateInstance(Math.toRadians(90),
                                retanguloImagem.getLowerLeftX() + retanguloImagem.getWidth() - deslocamentoX,
                                retanguloImagem.getLowerLeftY() - deslocamentoY));
                    }
                }else{
                    conteudo.transform(
                            Matrix.getRotateInstance(Math.toRadians(180),
                                    retanguloImagem.getLowerLeftX() + retanguloImagem.getWidth() - deslocamentoX,
                                    retanguloImagem.getLowerLeftY() + retanguloImagem.getHeight() - deslocamentoY));
                }

                conteudo.transform(Matrix.getScaleInstance(escala, escala));

                break;
            case 270:
            case -90:

                if (( config.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA ) || ( config.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA)){
                    if (config.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS){
                        conteudo.transform(Matrix.getRotateInstance(Math.toRadians(0),
                                retanguloImagem.getLowerLeftX() + deslocamentoX,
                                retanguloImagem.getLowerLeftY() + deslocamentoY));
                    }else{
                        conteudo.transform(Matrix.getRotateInstance(Math.toRadians(180),
                                retanguloImagem.getLowerLeftX() + retanguloImagem.getWidth() - deslocamentoX,
                                retanguloImagem.getLowerLeftY() + retanguloImagem.getHeight() - deslocamentoY));
                    }
                }else{
                    conteudo.transform(Matrix.getRotateInstance(Math.toRadians(270),
                            retanguloImagem.getLowerLeftX() + deslocamentoX,
                            retanguloImagem.getLowerLeftY() + retanguloImagem.getHeight() + deslocamentoY));
                }

                conteudo.transform(Matrix.getScaleInstance(escala, escala));

                break;
            default:

                if (( config.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA ) || ( config.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA)){
                    if (config.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS){
                        conteudo.transform(Matrix.getRotateInstance(Math.toRadians(90),
                                retanguloImagem.getLowerLeftX() + retanguloImagem.getWidth() - deslocamentoX,
                                retanguloImagem.getLowerLeftY() + deslocamentoY));
                    }else{
                        conteudo.transform(Matrix.getRotateInstance(Math.toRadians(-90),
                                retanguloImagem.getLowerLeftX() + deslocamentoX,
                                retanguloImagem.getLowerLeftY() + retanguloImagem.getHeight() + deslocamentoY));
                    }
                }else{
                    conteudo.transform(Matrix.getTranslateInstance(retanguloImagem.getLowerLeftX() + deslocamentoX,
                            retanguloImagem.getLowerLeftY() + deslocamentoY));
                }

                conteudo.transform(Matrix.getScaleInstance(escala, escala));
        }
    }

    /**
     * The 270 and -90 branch of applyImageTransform on its own. The Y offset also comes before the
     * X offset here.
     */
    private static void applyTransform270(final PDPageContentStream conteudo, final ConfiguracaoImagem config, final PDRectangle retanguloImagem,
                                          final float escala, final float deslocamentoY, final float deslocamentoX) throws IOException {
        if ((config.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA) || (config.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA)) {
            if (config.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS) {
                conteudo.transform(Matrix.getRotateInstance(Math.toRadians(0),
                        retanguloImagem.getLowerLeftX() + deslocamentoX,
                        retanguloImagem.getLowerLeftY() + deslocamentoY));
            } else {
                conteudo.transform(Matrix.getRotateInstance(Math.toRadians(180),
                        retanguloImagem.getLowerLeftX() + retanguloImagem.getWidth() - deslocamentoX,
                        retanguloImagem.getLowerLeftY() + retanguloImagem.getHeight() - deslocamentoY));}
        } else {
            conteudo.transform(Matrix.getRotateInstance(Math.toRadians(270),
                    retanguloImagem.getLowerLeftX() + deslocamentoX,
                    retanguloImagem.getLowerLeftY() + retanguloImagem.getHeight() + deslocamentoY));
        }
        conteudo.transform(Matrix.getScaleInstance(escala, escala));
    }

    /**
     * The 90 and -270 branch of applyImageTransform on its own, with the Y offset before the X
     * offset.
     */
    private static void applyTransform90(final PDPageContentStream conteudo, final ConfiguracaoImagem config, final PDRectangle retanguloImagem,
                                         final float escala, final float deslocamentoY, final float deslocamentoX) throws IOException {
        if ((config.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA) || (config.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA)) {
            if (config.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS) {
                conteudo.transform(Matrix.getRotateInstance(Math.toRadians(180),
                        retanguloImagem.getLowerLeftX() + retanguloImagem.getWidth() - deslocamentoX,
                        retanguloImagem.getLowerLeftY() + retanguloImagem.getHeight() - deslocamentoY));
            } else {
                conteudo.transform(Matrix.getRotateInstance(Math.toRadians(0),
                        retanguloImagem.getLowerLeftX() + deslocamentoX,
                        retanguloImagem.getLowerLeftY() + deslocamentoY));}
        } else {
            conteudo.transform(Matrix.getRotateInstance(Math.toRadians(90),
                    retanguloImagem.getLowerLeftX() + retanguloImagem.getWidth() - deslocamentoX, retanguloImagem.getLowerLeftY() - deslocamentoY));
        }
        conteudo.transform(Matrix.getScaleInstance(escala, escala));
    }

    /**
     * The 180 and -180 branch of applyImageTransform on its own, with the Y offset before the X
     * offset.
     */
    private static void applyTransform180(final PDPageContentStream conteudo, final ConfiguracaoImagem config, final PDRectangle retanguloImagem,
                                          final float escala, final float deslocamentoY, final float deslocamentoX) throws IOException {
        if ((config.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA) || (config.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA)) {
            if (config.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS) {
                conteudo.transform(Matrix.getRotateInstance(Math.toRadians(-90),
                        retanguloImagem.getLowerLeftX() + deslocamentoX,
                        retanguloImagem.getLowerLeftY() + retanguloImagem.getHeight() + deslocamentoY));
            } else {
                conteudo.transform(Matrix.getRotateInstance(Math.toRadians(90),
                        retanguloImagem.getLowerLeftX() + retanguloImagem.getWidth() - deslocamentoX,
                        retanguloImagem.getLowerLeftY() - deslocamentoY));}
        } else {
            conteudo.transform(Matrix.getRotateInstance(Math.toRadians(180),
                    retanguloImagem.getLowerLeftX() + retanguloImagem.getWidth() - deslocamentoX,
                    retanguloImagem.getLowerLeftY() + retanguloImagem.getHeight() - deslocamentoY));
        }
        conteudo.transform(Matrix.getScaleInstance(escala, escala));
    }

    /**
     * The branch for rotation 0 and any other value on its own. Without a side border it is a pure
     * move plus the scale.
     */
    private static void applyTransformDefault(final PDPageContentStream conteudo, final ConfiguracaoImagem config, final PDRectangle retanguloImagem,
                                              final float escala, final float deslocamentoY, final float deslocamentoX) throws IOException {
        if ((config.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA) || (config.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA)) {
            if (config.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS) {
                conteudo.transform(Matrix.getRotateInstance(Math.toRadians(90),
                        retanguloImagem.getLowerLeftX() + retanguloImagem.getWidth() - deslocamentoX,
                        retanguloImagem.getLowerLeftY() + deslocamentoY));
            } else {
                conteudo.transform(Matrix.getRotateInstance(Math.toRadians(-90),
                        retanguloImagem.getLowerLeftX() + deslocamentoX,
                        retanguloImagem.getLowerLeftY() + retanguloImagem.getHeight() + deslocamentoY));}
        } else {
            conteudo.transform(Matrix.getTranslateInstance(retanguloImagem.getLowerLeftX() + deslocamentoX,
                    retanguloImagem.getLowerLeftY() + deslocamentoY));
        }
        conteudo.transform(Matrix.getScaleInstance(escala, escala));
    }

    /**
     * Wraps the four computed values, lower-left x, lower-left y, upper-right x and upper-right y
     * in media-box points, in a PDRectangle. The same rectangle serves as the signature widget's
     * /Rect and as the target area for the stamped image.
     */
    private static PDRectangle computeImageRect(final ConfiguracaoImagem config,  final PDRectangle mediaBox, final int rotation) throws ExcecaoPDF {
        final float[] coords = computeImageCoordsByRotation(config, mediaBox, rotation);

        final COSArray wa = new COSArray();
        wa.add(new COSFloat(coords[0]));
        wa.add(new COSFloat(coords[1]));
        wa.add(new COSFloat(coords[2]));
        wa.add(new COSFloat(coords[3]));
        return new PDRectangle(wa);
    }

    /**
     * Negative rotations are treated like their positive equivalents. Any value other than 90, 180
     * or 270, including 0, uses the unrotated layout.
     */
    private static float[] computeImageCoordsByRotation(final ConfiguracaoImagem config, final PDRectangle mediaBox, final int rotation) throws ExcecaoPDF {
        switch (rotation) {
            case 90:
            case -270:
                return computeImageCoords90(config, mediaBox);
            case 180:
            case -180:
                return computeImageCoords180(config, mediaBox);
            case 270:
            case -90:
                return computeImageCoords270(config, mediaBox);
            default:
                return computeImageCoords0(config, mediaBox);
        }
    }

    /**
     * For a page without rotation. A side border centres the image along that edge, with its width
     * running along the page height. Otherwise the image is offset from a corner, with a one-point
     * margin, and moved by the configured X and Y.
     */
    private static float[] computeImageCoords0(final ConfiguracaoImagem config, final PDRectangle mediaBox) throws ExcecaoPDF {
        final float larguraImagem = config.getLarguraPontosPDF();
        final float larguraMedia = mediaBox.getWidth();
        final float alturaImagem = config.getAlturaPontosPDF();
        final float alturaMedia = mediaBox.getHeight();
        final float xDesejado = config.getXPontosPDF();
        final float yDesejado = config.getYPontosPDF();

        float deslocamentoX = 0;
        float deslocamentoY = 0;

        // When a border is set, the corner position and the X and Y offsets are not used for
        // placement. They are still passed to validateImageBounds.
        if (config.getPosicaoBorda() != null) {
            switch (config.getPosicaoBorda()) {
                // Example on a 595 x 842 page with a 200 x 50 image: 595 - 50 = 545 and 842 - 200
                // = 642, giving [545, 321, 595, 521]. The image lies flush with the right edge and
                // is centred vertically.
                case BORDA_DIREITA: {
                    validateImageBounds(larguraImagem, alturaMedia, alturaImagem, larguraMedia, xDesejado, yDesejado);
                    final float areaDisponivelWidth = mediaBox.getWidth() - config.getAlturaPontosPDF();
                    final float areaDisponivelHeight = mediaBox.getHeight() - config.getLarguraPontosPDF();
                    return new float[]{
                    	areaDisponivelWidth,
                    	areaDisponivelHeight / 2,
                    	areaDisponivelWidth + alturaImagem,
                    	areaDisponivelHeight / 2 + larguraImagem};
                }
                // Same example: [0, 321, 50, 521], flush with the left edge.
                case BORDA_ESQUERDA: {
                    validateImageBounds(larguraImagem, alturaMedia, alturaImagem, larguraMedia, xDesejado, yDesejado);
                    final float areaDisponivelHeight = mediaBox.getHeight() - config.getLarguraPontosPDF();
                    return new float[]{
                    	0f,
                    	areaDisponivelHeight / 2,
                    	alturaImagem,
                    	areaDisponivelHeight / 2 + larguraImagem};
                }
                // Same example: (595 - 200) / 2 = 197.5 and 842 - 50 = 792, giving [197.5, 792,
                // 397.5, 842].
                case BORDA_SUPERIOR: {
                    validateImageBounds(larguraImagem, larguraMedia, alturaImagem, alturaMedia, xDesejado, yDesejado);
                    final float areaDisponivelWidth = mediaBox.getWidth() - config.getLarguraPontosPDF();
                    final float areaDisponivelHeight = mediaBox.getHeight() - config.getAlturaPontosPDF();
                    return new float[]{
                    		areaDisponivelWidth / 2,
                    		areaDisponivelHeight,
                    		areaDisponivelWidth / 2 + larguraImagem,
                    		areaDisponivelHeight + alturaImagem};
                }
                // Same example: [197.5, 0, 397.5, 50].
                case BORDA_INFERIOR: {
                    validateImageBounds(larguraImagem, larguraMedia, alturaImagem, alturaMedia, xDesejado, yDesejado);
                    final float areaDisponivelWidth = mediaBox.getWidth() - config.getLarguraPontosPDF();
                    return new float[]{
                    		areaDisponivelWidth / 2,
                    		0f,
                    		areaDisponivelWidth / 2 + larguraImagem,
                    		alturaImagem};
                }
                // Any other border value gives an empty rectangle at the origin.
                default:
                    return new float[]{0f, 0f, 0f, 0f};
            }
        }

        // Corner placement checks the unrotated page dimensions.
        validateImageBounds(larguraImagem, larguraMedia, alturaImagem, alturaMedia, xDesejado, yDesejado);
        // Example with a 200 x 50 image at X = 0, Y = 0 on 595 x 842: INFERIOR_DIREITO gives the
        // corner 394, 1 and the rectangle [394, 1, 594, 51]. Any other position leaves the corner
        // at 0, 0, so X and Y are taken from the lower-left of the media box.
        switch (config.getPosicaoImagem()) {
            case INFERIOR_DIREITO:
                deslocamentoX = mediaBox.getWidth() - config.getLarguraPontosPDF() - 1;
                deslocamentoY = 1;
                break;
            case INFERIOR_ESQUERDO:
                deslocamentoY = 1;
                break;
            case SUPERIOR_DIREITO:
                deslocamentoX = mediaBox.getWidth() - config.getLarguraPontosPDF() - 1;
                deslocamentoY = mediaBox.getHeight() - config.getAlturaPontosPDF() - 1;
                break;
            case SUPERIOR_ESQUERDO:
                deslocamentoY = mediaBox.getHeight() - config.getAlturaPontosPDF() - 1;
                break;
            default:
                break;
        }
        return new float[]{
        		deslocamentoX + xDesejado,
        		deslocamentoY + yDesejado,
        		deslocamentoX + xDesejado + larguraImagem,
        		deslocamentoY + yDesejado + alturaImagem};
    }

    /**
     * For a page rotated 90 degrees, in unrotated media-box coordinates. The rectangle is
     * alturaImagem wide and larguraImagem tall, so it shows at its configured size after the
     * viewer turns the page.
     */
    private static float[] computeImageCoords90(final ConfiguracaoImagem config, final PDRectangle mediaBox) throws ExcecaoPDF {
        final float larguraImagem = config.getLarguraPontosPDF();
        final float larguraMedia = mediaBox.getWidth();
        final float alturaImagem = config.getAlturaPontosPDF();
        final float alturaMedia = mediaBox.getHeight();
        final float xDesejado = config.getXPontosPDF();
        final float yDesejado = config.getYPontosPDF();

        float deslocamentoX = 0;
        float deslocamentoY = 0;

        if (config.getPosicaoBorda() != null) {
            switch (config.getPosicaoBorda()) {
                case BORDA_DIREITA: {
                    validateImageBounds(larguraImagem, larguraMedia, alturaImagem, alturaMedia, xDesejado, yDesejado);
                    final float areaDisponivelWidth = mediaBox.getWidth() - config.getLarguraPontosPDF();
                    final float areaDisponivelHeight = mediaBox.getHeight() - config.getAlturaPontosPDF();
                    return new float[]{
	                    	areaDisponivelWidth / 2,
	                    	areaDisponivelHeight,
	                    	areaDisponivelWidth / 2 + larguraImagem,
	                    	areaDisponivelHeight + alturaImagem
	                };
                }
                case BORDA_ESQUERDA: {
                    validateImageBounds(larguraImagem, larguraMedia, alturaImagem, alturaMedia, xDesejado, yDesejado);
                    final float areaDisponivelWidth = mediaBox.getWidth() - config.getLarguraPontosPDF();
                    return new float[]{
	                    	areaDisponivelWidth / 2,
	                    	0f,
	                    	areaDisponivelWidth / 2 + larguraImagem,
	                    	alturaImagem
	                };
                }
                // The span is the page height minus the image width, stored as
                // areaDisponivelWidth. The image sits at x = 0 and is centred along y.
                case BORDA_SUPERIOR: {
                    validateImageBounds(larguraImagem, alturaMedia, alturaImagem, larguraMedia, xDesejado, yDesejado);
                    final float areaDisponivelWidth = mediaBox.getHeight() - config.getLarguraPontosPDF();
                    return new float[]{
                    		0f,
	                    	areaDisponivelWidth / 2,
	                    	alturaImagem,
	                    	areaDisponivelWidth / 2 + larguraImagem
	                };
                }
                case BORDA_INFERIOR: {
                    validateImageBounds(larguraImagem, alturaMedia, alturaImagem, larguraMedia, xDesejado, yDesejado);
                    final float areaDisponivelWidth = mediaBox.getWidth() - config.getAlturaPontosPDF();
                    final float areaDisponivelHeight = mediaBox.getHeight() - config.getLarguraPontosPDF();
                    return new float[]{
	                    	areaDisponivelWidth,
	                    	areaDisponivelHeight / 2,
	                    	areaDisponivelWidth + alturaImagem,
	                    	areaDisponivelHeight / 2 + larguraImagem
	                };
                }
                default:
                    return new float[]{0f, 0f, 0f, 0f};
            }
        }

        // Corner placement checks against swapped page dimensions, because the viewed page is
        // turned.
        validateImageBounds(larguraImagem, alturaMedia, alturaImagem, larguraMedia, xDesejado, yDesejado);
        // Example on a 595 x 842 media box with a 200 x 50 image at X = 0, Y = 0: INFERIOR_DIREITO
        // gives the corner 544, 641 and the rectangle [544, 641, 594, 841].
        switch (config.getPosicaoImagem()) {
            case INFERIOR_DIREITO:
                deslocamentoX = mediaBox.getWidth() - config.getAlturaPontosPDF() - 1;
                deslocamentoY = mediaBox.getHeight() - config.getLarguraPontosPDF() - 1;
                break;
            case SUPERIOR_DIREITO:
                deslocamentoX = 1;
                deslocamentoY = mediaBox.getHeight() - config.getLarguraPontosPDF() - 1;
                break;
            case SUPERIOR_ESQUERDO:
                deslocamentoX = 1;
                break;
            case INFERIOR_ESQUERDO:
                deslocamentoX = mediaBox.getWidth() - config.getAlturaPontosPDF() - 1;
                break;
            default:
                break;
        }
        // The viewed X runs up the media-box Y axis, and the viewed Y is subtracted from the
        // media-box X axis.
        return new float[]{
        		deslocamentoX - yDesejado,
        		deslocamentoY + xDesejado,
        		deslocamentoX + alturaImagem - yDesejado,
        		deslocamentoY + larguraImagem + xDesejado};
    }

    /**
     * For a page rotated 180 degrees. Corners are mirrored in the media box, and the X and Y
     * offsets are subtracted because the viewed axes point the opposite way.
     */
    private static float[] computeImageCoords180(final ConfiguracaoImagem config, final PDRectangle mediaBox) throws ExcecaoPDF {
        final float larguraImagem = config.getLarguraPontosPDF();
        final float larguraMedia = mediaBox.getWidth();
        final float alturaImagem = config.getAlturaPontosPDF();
        final float alturaMedia = mediaBox.getHeight();
        final float xDesejado = config.getXPontosPDF();
        final float yDesejado = config.getYPontosPDF();

        float deslocamentoX = 0;
        float deslocamentoY = 0;

        if (config.getPosicaoBorda() != null) {
            switch (config.getPosicaoBorda()) {
                case BORDA_DIREITA: {
                    validateImageBounds(larguraImagem, alturaMedia, alturaImagem, larguraMedia, xDesejado, yDesejado);
                    final float areaDisponivelWidth = mediaBox.getHeight() - config.getLarguraPontosPDF();
                    return new float[]{
                    		0f,
                    		areaDisponivelWidth / 2,
                    		alturaImagem,
                    		areaDisponivelWidth / 2 + larguraImagem
                    };
                }
                case BORDA_ESQUERDA: {
                    validateImageBounds(larguraImagem, alturaMedia, alturaImagem, larguraMedia, xDesejado, yDesejado);
                    final float areaDisponivelWidth = mediaBox.getWidth() - config.getAlturaPontosPDF();
                    final float areaDisponivelHeight = mediaBox.getHeight() - config.getLarguraPontosPDF();
                    return new float[]{
                    		areaDisponivelWidth,
                    		areaDisponivelHeight / 2,
                    		areaDisponivelWidth + alturaImagem,
                    		areaDisponivelHeight / 2 + larguraImagem
                    };
                }
                case BORDA_SUPERIOR: {
                    validateImageBounds(larguraImagem, larguraMedia, alturaImagem, alturaMedia, xDesejado, yDesejado);
                    final float areaDisponivelWidth = mediaBox.getWidth() - config.getLarguraPontosPDF();
                    return new float[]{
                    		areaDisponivelWidth / 2,
                    	    0f,
                    		areaDisponivelWidth / 2 + larguraImagem,
                    		alturaImagem
                    };
                }
                case BORDA_INFERIOR: {
                    validateImageBounds(larguraImagem, larguraMedia, alturaImagem, alturaMedia, xDesejado, yDesejado);
                    final float areaDisponivelWidth = mediaBox.getWidth() - config.getLarguraPontosPDF();
                    final float areaDisponivelHeight = mediaBox.getHeight() - config.getAlturaPontosPDF();
                    return new float[]{
		                    areaDisponivelWidth / 2,
		                    areaDisponivelHeight,
		                    areaDisponivelWidth / 2 + larguraImagem,
		                    areaDisponivelHeight + alturaImagem
		            };
                }
                default:
                    return new float[]{0f, 0f, 0f, 0f};
            }
        }

        validateImageBounds(larguraImagem, larguraMedia, alturaImagem, alturaMedia, xDesejado, yDesejado);
        // Example with a 200 x 50 image at X = 0, Y = 0 on 595 x 842: SUPERIOR_DIREITO gives [1,
        // 1, 201, 51]. The two ESQUERDO cases set the X corner with no one-point margin.
        switch (config.getPosicaoImagem()) {
            case INFERIOR_DIREITO:
                deslocamentoX = 1;
                deslocamentoY = mediaBox.getHeight() - config.getAlturaPontosPDF() - 1;
                break;
            case SUPERIOR_DIREITO:
                deslocamentoX = 1;
                deslocamentoY = 1;
                break;
            case SUPERIOR_ESQUERDO:
                deslocamentoX = mediaBox.getWidth() - config.getLarguraPontosPDF();
                deslocamentoY = 1;
                break;
            case INFERIOR_ESQUERDO:
                deslocamentoX = mediaBox.getWidth() - config.getLarguraPontosPDF();
                deslocamentoY = mediaBox.getHeight() - config.getAlturaPontosPDF() - 1;
                break;
            default:
                break;
        }
        // The offsets are subtracted from the corner. Example: SUPERIOR_DIREITO with X = 10 and Y
        // = 5 gives [-9, -4, 191, 46].
        return new float[]{
        		deslocamentoX - xDesejado,
        		deslocamentoY - yDesejado,
        		deslocamentoX - xDesejado + larguraImagem,
        		deslocamentoY - yDesejado + alturaImagem};
    }

    /**
     * For a page rotated 270 degrees, in unrotated media-box coordinates. Like the 90 layout, the
     * rectangle is alturaImagem wide and larguraImagem tall.
     */
    private static float[] computeImageCoords270(final ConfiguracaoImagem config, final PDRectangle mediaBox) throws ExcecaoPDF {
        final float larguraImagem = config.getLarguraPontosPDF();
        final float larguraMedia = mediaBox.getWidth();
        final float alturaImagem = config.getAlturaPontosPDF();
        final float alturaMedia = mediaBox.getHeight();
        final float xDesejado = config.getXPontosPDF();
        final float yDesejado = config.getYPontosPDF();

        float deslocamentoX = 0;
        float deslocamentoY = 0;

        if (config.getPosicaoBorda() != null) {
            switch (config.getPosicaoBorda()) {
                case BORDA_DIREITA: {
                    validateImageBounds(larguraImagem, larguraMedia, alturaImagem, alturaMedia, xDesejado, yDesejado);
                    final float areaDisponivelWidth = mediaBox.getWidth() - config.getLarguraPontosPDF();
                    return new float[]{
	                    		areaDisponivelWidth / 2,
	                    		0f,
	                    		areaDisponivelWidth / 2 + larguraImagem,
	                    		alturaImagem
	                };
                }
                case BORDA_ESQUERDA: {
                    validateImageBounds(larguraImagem, larguraMedia, alturaImagem, alturaMedia, xDesejado, yDesejado);
                    final float areaDisponivelWidth = mediaBox.getWidth() - config.getLarguraPontosPDF();
                    final float areaDisponivelHeight = mediaBox.getHeight() - config.getAlturaPontosPDF();
                    return new float[]{
		                    areaDisponivelWidth / 2,
		                    areaDisponivelHeight,
		                    areaDisponivelWidth / 2 + larguraImagem,
		                    areaDisponivelHeight + alturaImagem
		            };
                }
                case BORDA_SUPERIOR: {
                    validateImageBounds(larguraImagem, alturaMedia, alturaImagem, larguraMedia, xDesejado, yDesejado);
                    final float areaDisponivelWidth = mediaBox.getWidth() - config.getAlturaPontosPDF();
                    final float areaDisponivelHeight = mediaBox.getHeight() - config.getLarguraPontosPDF();
                    return new float[]{
                    		areaDisponivelWidth,
                    		areaDisponivelHeight / 2,
                    		areaDisponivelWidth + alturaImagem,
                    		areaDisponivelHeight / 2 + larguraImagem
                    };
                }
                case BORDA_INFERIOR: {
                    validateImageBounds(larguraImagem, alturaMedia, alturaImagem, larguraMedia, xDesejado, yDesejado);
                    final float areaDisponivelWidth = mediaBox.getHeight() - config.getLarguraPontosPDF();
                    return new float[]{
                    		0f,
                    		areaDisponivelWidth / 2,
                    		alturaImagem,
                    		areaDisponivelWidth / 2 + larguraImagem
                    };
                }
                default:
                    return new float[]{0f, 0f, 0f, 0f};
            }
        }

        validateImageBounds(larguraImagem, alturaMedia, alturaImagem, larguraMedia, xDesejado, yDesejado);
        // Example with a 200 x 50 image at X = 0, Y = 0 on 595 x 842: INFERIOR_DIREITO gives [1,
        // 1, 51, 201]. The two ESQUERDO cases set the Y corner with no one-point margin.
        switch (config.getPosicaoImagem()) {
            case INFERIOR_DIREITO:
                deslocamentoX = 1;
                deslocamentoY = 1;
                break;
            case SUPERIOR_DIREITO:
                deslocamentoX = mediaBox.getWidth() - config.getAlturaPontosPDF() - 1;
                deslocamentoY = 1;
                break;
            case SUPERIOR_ESQUERDO:
                deslocamentoX = mediaBox.getWidth() - config.getAlturaPontosPDF() - 1;
                deslocamentoY = mediaBox.getHeight() - config.getLarguraPontosPDF();
                break;
            case INFERIOR_ESQUERDO:
                deslocamentoX = 1;
                deslocamentoY = mediaBox.getHeight() - config.getLarguraPontosPDF();
                break;
            default:
                break;
        }
        // The viewed Y is added along the media-box X axis, and the viewed X is subtracted from
        // the media-box Y axis, the mirror of the 90-degree layout.
        return new float[]{
        		deslocamentoX + yDesejado,
        		deslocamentoY - xDesejado,
        		deslocamentoX + alturaImagem + yDesejado,
        		deslocamentoY + larguraImagem - xDesejado};
    }

}
