package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.pdf.assinatura.ContextoAssinaturaPDF;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.signer.pdf.util.ConfiguracaoImagem;
import br.com.seldetra.signer.pdf.util.ConfiguracaoTexto;
import br.com.seldetra.signer.pdf.util.PaginaImagem;
import br.com.seldetra.signer.pdf.util.TipoRestricaoPDF;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.X509CertificadoICPBrasil;
import java.text.SimpleDateFormat;
import java.util.Locale;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public final class VisibleSignatureRenderer {

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    private COSDictionary dadosCertificados;

    /**
     * Returns the annotation rectangle as {x0, y0, x1, y1} in PDF points for an unrotated page. A
     * border position overrides the custom margins and ignores the X/Y offsets, apart from their
     * validation.
     */
    private static float[] calcularAreaImagem(ConfiguracaoImagem configuracao, PDRectangle mediaBox) throws ExcecaoPDF {

        // These names are swapped on purpose. alturaImagem is the configured width and
        // alturaPagina is the page width, while larguraImagem and larguraPagina are the configured
        // height and the page height.
        final float alturaImagem = configuracao.getLarguraPontosPDF();
        final float alturaPagina = mediaBox.getWidth();

        final float larguraImagem = configuracao.getAlturaPontosPDF();
        final float larguraPagina = mediaBox.getHeight();

        final float eixoX = configuracao.getXPontosPDF();
        final float eixoY = configuracao.getYPontosPDF();

        float x = 0;
        float y = 0;

        //Caso tenha BORDA
        if (configuracao.getPosicaoBorda() != null) {

            switch (configuracao.getPosicaoBorda()) {
                case BORDA_DIREITA:
                    // The strip runs along a side, so the configured width is checked against the
                    // page height and the configured height against the page width.
                    validarDimensoesImagem(alturaImagem, larguraPagina, larguraImagem, alturaPagina, eixoX, eixoY);

                    // Centres the strip vertically. For example, a page height of 842 and a
                    // configured width of 200 give 321, so the rectangle spans y 321 to 521 at x
                    // 0.
                    float alturaAuxiliarX = (mediaBox.getHeight() - configuracao.getLarguraPontosPDF()) / 2;

                    return new float[]{

                        0, alturaAuxiliarX,
                        larguraImagem,
                        alturaAuxiliarX + alturaImagem
                    };

                case BORDA_ESQUERDA:
                    validarDimensoesImagem(alturaImagem, larguraPagina, larguraImagem, alturaPagina, eixoX, eixoY);

                    float larguraAuxiliarX = mediaBox.getWidth() - configuracao.getAlturaPontosPDF();
                    float alturaAuxiliarY = (mediaBox.getHeight() - configuracao.getLarguraPontosPDF()) / 2;

                    return new float[]{

                        larguraAuxiliarX, alturaAuxiliarY,
                        larguraAuxiliarX + larguraImagem,
                        alturaAuxiliarY + alturaImagem
                    };

                case BORDA_SUPERIOR:
                    validarDimensoesImagem(alturaImagem, alturaPagina, larguraImagem, larguraPagina, eixoX, eixoY);

                    // Centres horizontally. For example, a page width of 595 and a configured
                    // width of 200 give x 197.5 to 397.5, with y running from 0 to the configured
                    // height.
                    larguraAuxiliarX = (mediaBox.getWidth() - configuracao.getLarguraPontosPDF()) / 2;

                    return new float[]{

                        larguraAuxiliarX, 0,
                        larguraAuxiliarX + alturaImagem,
                        larguraImagem
                    };

                case BORDA_INFERIOR:
                    validarDimensoesImagem(alturaImagem, alturaPagina, larguraImagem, larguraPagina, eixoX, eixoY);

                    larguraAuxiliarX = (mediaBox.getWidth() - configuracao.getLarguraPontosPDF()) / 2;
                    alturaAuxiliarY = mediaBox.getHeight() - configuracao.getAlturaPontosPDF();

                    return new float[]{

                        larguraAuxiliarX, alturaAuxiliarY,
                        larguraAuxiliarX + alturaImagem,
                        alturaAuxiliarY + larguraImagem
                    };

                default:
                    return new float[]{0, 0, 0, 0};
            }

            //Margens customizadas
        } else {
            validarDimensoesImagem(alturaImagem, alturaPagina, larguraImagem, larguraPagina, eixoX, eixoY);
            switch (configuracao.getPosicaoImagem()) {
                // Corner positions keep a 1 pt inset, and the X/Y offsets are then subtracted. For
                // example, a page height of 842, an image height of 100 and eixoY 50 give y = 741,
                // so the rectangle spans 691 to 791.
                case INFERIOR_DIREITO:
                    x = 1;
                    y = larguraPagina - larguraImagem - 1;
                    break;
                case SUPERIOR_DIREITO:
                    x = 1;
                    y = 1;
                    break;
                case SUPERIOR_ESQUERDO:
                    x = alturaPagina - alturaImagem;
                    y = 1;
                    break;
                case INFERIOR_ESQUERDO:
                    x = alturaPagina - alturaImagem;
                    y = larguraPagina - larguraImagem - 1;
                    break;
                default:
                    break;
            }
        }
        return new float[]{

            x - eixoX, y - eixoY, x - eixoX + alturaImagem,
            y - eixoY + larguraImagem
        };
    }

    /**
     * Se a {@code PDPage} possuir rotação, as linhas e colunas serão
     * invertidas. Ao aplicar uma rotação sentido horário num PDF, o eixo X
     * permanece na posição horizontal, porém decrescente. Já o eixo Y continua
     * na posição vertical, porém cresce para baixo.
     *
     * @throws br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF
     */
    private static float[] calcularAreaImagemRotacionada(ConfiguracaoImagem configuracao, PDRectangle mediaBox) throws ExcecaoPDF {

        //Inversões de X e Y aqui propositais
        final float alturaImagem = configuracao.getLarguraPontosPDF();
        final float alturaPagina = mediaBox.getWidth();

        final float larguraImagem = configuracao.getAlturaPontosPDF();
        final float larguraPagina = mediaBox.getHeight();

        final float eixoX = configuracao.getXPontosPDF();
        final float eixoY = configuracao.getYPontosPDF();

        float x = 0;
        float y = 0;

        //Caso tenha BORDA
        if (configuracao.getPosicaoBorda() != null) {

            switch (configuracao.getPosicaoBorda()) {
                case BORDA_DIREITA: {
                    validarDimensoesImagem(alturaImagem, alturaPagina, larguraImagem, larguraPagina, eixoX, eixoY);

                    float larguraAuxiliarX = (mediaBox.getWidth() - configuracao.getLarguraPontosPDF()) / 2;
                    float alturaAuxiliarY = 0;

                    return new float[]{

                        larguraAuxiliarX, alturaAuxiliarY,
                        larguraAuxiliarX + alturaImagem,
                        alturaAuxiliarY + larguraImagem
                    };
                }

                case BORDA_ESQUERDA: {
                    validarDimensoesImagem(alturaImagem, alturaPagina, larguraImagem, larguraPagina, eixoX, eixoY);

                    float larguraAuxiliarX = (mediaBox.getWidth() - configuracao.getLarguraPontosPDF()) / 2;
                    float alturaAuxiliarY = (mediaBox.getHeight() - configuracao.getAlturaPontosPDF());

                    return new float[]{

                        larguraAuxiliarX, alturaAuxiliarY,
                        larguraAuxiliarX + alturaImagem,
                        alturaAuxiliarY + larguraImagem
                    };
                }

                case BORDA_SUPERIOR: {
                    validarDimensoesImagem(alturaImagem, larguraPagina, larguraImagem, alturaPagina, eixoX, eixoY);

                    // Both leftovers are computed first, but only the vertical one is halved for
                    // centring. The strip sits flush against the far x edge.
                    float larguraAuxiliarX = mediaBox.getWidth() - configuracao.getAlturaPontosPDF();
                    float alturaAuxiliarY = mediaBox.getHeight() - configuracao.getLarguraPontosPDF();

                    return new float[]{

                        larguraAuxiliarX, alturaAuxiliarY / 2,
                        larguraAuxiliarX + larguraImagem,
                        alturaAuxiliarY / 2 + alturaImagem
                    };
                }

                case BORDA_INFERIOR: {
                    validarDimensoesImagem(alturaImagem, larguraPagina, larguraImagem, alturaPagina, eixoX, eixoY);

                    float alturaAuxiliarY = (mediaBox.getHeight() - configuracao.getLarguraPontosPDF());

                    return new float[]{
                        0, alturaAuxiliarY / 2,
                        larguraImagem,
                        alturaAuxiliarY / 2 + alturaImagem
                    };
                }

                default:
                    return new float[]{0, 0, 0, 0};
            }

            //Margens customizadas
        } else {
            // Rotated pages validate against the opposite page dimensions from the unrotated
            // custom case.
            validarDimensoesImagem(alturaImagem, larguraPagina, larguraImagem, alturaPagina, eixoX, eixoY);
            switch (configuracao.getPosicaoImagem()) {

                case INFERIOR_DIREITO:
                    x = 1;
                    y = 1;
                    break;
                case SUPERIOR_DIREITO:

                    x = alturaPagina - larguraImagem - 1;
                    y = 1;
                    break;

                case SUPERIOR_ESQUERDO:

                    x = alturaPagina - larguraImagem - 1;
                    y = larguraPagina - alturaImagem;
                    break;
                case INFERIOR_ESQUERDO:

                    x = 1;
                    y = larguraPagina - alturaImagem;
                    break;
                default:
                    break;
            }
        }

        // On rotated pages eixoY shifts x and eixoX shifts y, because the axes are exchanged.
        return new float[]{

            x + eixoY, y - eixoX, x + larguraImagem + eixoY,
            y + alturaImagem - eixoX
        };
    }

    /**
     * Valida se o tamanho da imagem de assinatura terá dimensões maiores que a
     * página do PDF, ou se as coordenadas estão fora do limite da página.
     *
     * @throws br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF
     */
    private static void validarDimensoesImagem(float alturaImagem, float alturaPagina,
            float larguraImagem, float larguraPagina, float eixoX, float eixoY) throws ExcecaoPDF {
        Locale locale = Locale.getDefault();

        // Pequena margem de tolerância para erros de arredondamento
        double margemErro = 0.0001;

        // Only magnitudes are compared, so negative sizes or offsets are checked by their absolute
        // value. The 0.0001 slack keeps an image that exactly fills the page from failing on float
        // rounding.
        if (Math.abs(alturaImagem) - Math.abs(alturaPagina) > margemErro) {
            // Message values are the point figures multiplied by 0.35. For example, a 595 pt page
            // width is shown as 208.2500. The default locale picks the decimal separator.
            throw new ExcecaoPDF("excecao.signer.pdf.imagem.largura",
                    String.format(locale, "%.4f", Math.abs(alturaImagem * 0.35)),
                    String.format(locale, "%.4f", Math.abs(alturaPagina * 0.35)));
        }

        // Pairs the configured height with the page dimension passed as larguraPagina. Callers
        // swap the page arguments for side borders.
        if (Math.abs(larguraImagem) - Math.abs(larguraPagina) > margemErro) {
            throw new ExcecaoPDF("excecao.signer.pdf.imagem.altura",
                    String.format(locale, "%.4f", Math.abs(larguraImagem * 0.35)),
                    String.format(locale, "%.4f", Math.abs(larguraPagina * 0.35)));
        }

        if (Math.abs(eixoX) - Math.abs(alturaPagina) > margemErro) {
            throw new ExcecaoPDF("excecao.signer.pdf.imagem.x",
                    String.format(locale, "%.4f", Math.abs(eixoX * 0.35)),
                    String.format(locale, "%.4f", Math.abs(alturaPagina * 0.35)));
        }

        if (Math.abs(eixoY) - Math.abs(larguraPagina) > margemErro) {
            throw new ExcecaoPDF("excecao.signer.pdf.imagem.y",
                    String.format(locale, "%.4f", Math.abs(eixoY * 0.35)),
                    String.format(locale, "%.4f", Math.abs(larguraPagina * 0.35))
            );
        }
    }

    private static int obterPaginaImagem(ConfiguracaoImagem configuracaoImagem, int totalPaginas) throws ExcecaoPDF {
        int pagina;
        PaginaImagem paginaImagem;

        // A positive explicit page number takes precedence and is 1-based. Any value above the
        // page count is rejected.
        if ((pagina = configuracaoImagem.getPaginaImagemInt()) > 0) {
            if (pagina > totalPaginas) {
                throw new ExcecaoPDF("pagina inexistente");
            }

            return pagina;
        }

        // When the image goes on every page, the link annotation still needs a single page. That
        // page is taken from getPaginaAssinaturaLink, and TODAS is not allowed there.
        if ((paginaImagem = configuracaoImagem.getPaginaImagem()) == PaginaImagem.TODAS) {
            PaginaImagem paginaLink = configuracaoImagem.getPaginaAssinaturaLink();

            if (paginaLink == PaginaImagem.TODAS) {
                throw new ExcecaoPDF("excecao.signer.pdf.pagina.invalida");
            }

            if (paginaLink == PaginaImagem.PRIMEIRA) {
                return 1;
            }

            return totalPaginas;
        }

        return paginaImagem == PaginaImagem.PRIMEIRA ? 1 : totalPaginas;
    }

    private String montarTextoAssinatura(ContextoAssinaturaPDF contextoAssinatura, ConfiguracaoTexto configuracao, int pagina, double escala) {
        // A non-empty custom text replaces everything, including the prefix.
        if (configuracao.getTextoAssinatura() != null && !configuracao.getTextoAssinatura().isEmpty()) {
            return configuracao.getTextoAssinatura();
        }

        String texto = "";

        if (configuracao.getPrefixo() != null) {
            texto += configuracao.getPrefixo();
        }

        // This branch runs whenever the signer name is not requested or isTextoPresente is true.
        // Otherwise only the prefix and the subject CN on a new line are produced.
        if ((!configuracao.isIncluirNomeSignatario() || configuracao.isTextoPresente())
                && (!configuracao.isIncluirNomeSignatario() || configuracao.isTextoPresente() || escala != 1.0))
        {
            if (contextoAssinatura.getCertificado() != null) {
                texto += montarTextoCertificado(contextoAssinatura.getCertificado(), configuracao);
            }

            String separador = configuracao.getTipoSeparador().getTipo();

            if (configuracao.isIncluirRazao()
                    && contextoAssinatura.getRazao(pagina) != null
                    && !contextoAssinatura.getRazao(pagina).isEmpty())
            {
                texto += "Razão: " + contextoAssinatura.getRazao(pagina) + separador;
            }
            if (configuracao.isIncluirLocal()
                    && contextoAssinatura.getLocal(pagina) != null
                    && !contextoAssinatura.getLocal(pagina).isEmpty())
            {
                texto += "Local: " + contextoAssinatura.getLocal(pagina) + separador;
            }
            if (configuracao.isIncluirData()
                    && contextoAssinatura.isIncluirSigningTime() && contextoAssinatura.data != null)
            {
                // The date is added without a separator, so it always ends the text when present.
                texto += "Data: " + dateFormat.format(contextoAssinatura.data);
            }

            // Removes a single trailing separator left by the last field. The certificate fields
            // alone can leave one, which is removed here only when nothing follows them.
            if (texto.endsWith(separador)) {
                texto = texto.substring(0, texto.length() - separador.length());
            }
        } else {
            texto += "\n" + contextoAssinatura.getCertificado().getAssuntoCNFormatado();
        }

        return texto;
    }

    /**
     * Each included, non-empty subject field is followed by the separator. If building the
     * ICP-Brasil view or reading any field throws, the fields gathered so far are returned and the
     * error is swallowed.
     */
    private static String montarTextoCertificado(X509Certificado certificado, ConfiguracaoTexto conf) {
        String texto = "";

        try {
            X509CertificadoICPBrasil certificadoICPBrasil = new X509CertificadoICPBrasil(certificado);
            final String quebra = conf.getTipoSeparador().getTipo();

            if (conf.isIncluirDN() && certificadoICPBrasil.getAssuntoDN() != null && !certificadoICPBrasil.getAssuntoDN().isEmpty()) {
                texto += "DN: " + certificadoICPBrasil.getAssuntoDN() + quebra;
            }
            if (conf.isIncluirCN() && certificadoICPBrasil.getAssuntoCN() != null && !certificadoICPBrasil.getAssuntoCN().isEmpty()) {
                texto += "CN: " + certificadoICPBrasil.getAssuntoCN() + quebra;
            }
            if (conf.isIncluirO() && certificadoICPBrasil.getAssuntoO() != null && !certificadoICPBrasil.getAssuntoO().isEmpty()) {
                texto += "O: " + certificadoICPBrasil.getAssuntoO() + quebra;
            }
            if (conf.isIncluirOU() && certificadoICPBrasil.getAssuntoOU() != null && !certificadoICPBrasil.getAssuntoOU().isEmpty()) {
                texto += "OU: " + certificadoICPBrasil.getAssuntoOU() + quebra;
            }
            if (conf.isIncluirC() && certificadoICPBrasil.getAssuntoC() != null && !certificadoICPBrasil.getAssuntoC().isEmpty()) {
                texto += "C: " + certificadoICPBrasil.getAssuntoC() + quebra;
            }
            if (conf.isIncluirST() && certificadoICPBrasil.getAssuntoST() != null && !certificadoICPBrasil.getAssuntoST().isEmpty()) {
                texto += "ST: " + certificadoICPBrasil.getAssuntoST() + quebra;
            }
            if (conf.isIncluirCPF() && certificadoICPBrasil.getCPF() != null && !certificadoICPBrasil.getCPF().isEmpty()) {
                texto += "CPF: " + certificadoICPBrasil.getCPF() + quebra;
            }
            if (conf.isIncluirEmail() && certificadoICPBrasil.getEmail() != null && !certificadoICPBrasil.getEmail().isEmpty()) {
                texto += "Email: " + certificadoICPBrasil.getEmail() + quebra;
            }

        } catch (Exception erro) {
        }

        return texto;
    }

    private static void validarRestricoesDocumento(PDDocument documento, TipoRestricaoPDF tipoRestricao) throws ExcecaoPDF {

        COSDictionary dicionarioPermissoes;
        COSArray referencia;
        COSDictionary dicionarioTransformacaoParametros;
        COSInteger permissao;

        //Verifica se há restrição para certificar
        int p = 0;
        // Follows Catalog/Perms/DocMDP/Reference[0]/TransformParams/P. Any missing link counts as
        // no restriction (0).
        if ((dicionarioPermissoes = (COSDictionary) documento.getDocumentCatalog().getCOSObject()
                .getDictionaryObject("Perms")) == null) {
            p = 0;
        } else if ((dicionarioPermissoes = (COSDictionary) dicionarioPermissoes
                .getDictionaryObject("DocMDP")) == null) {
            p = 0;
        } else if ((referencia = (COSArray) dicionarioPermissoes
                .getDictionaryObject("Reference")) == null || referencia.size() == 0) {
            p = 0;
        } else {
            // Reference[0] may be an indirect object, so it is read through the COSObject before
            // its TransformParams are looked up.
            if (referencia.get(0) instanceof COSObject) {
                if ((dicionarioTransformacaoParametros = (COSDictionary) ((COSObject) referencia.get(0))
                        .getDictionaryObject(COSName.getPDFName("TransformParams"))) == null) {
                    p = 0;
                } else if ((permissao = (COSInteger) dicionarioTransformacaoParametros
                        .getDictionaryObject("P")) == null) {
                    p = 0;
                } else {
                    p = permissao.intValue();
                }
            } else if ((dicionarioPermissoes = (COSDictionary) referencia.get(0)) == null) {
                p = 0;
            } else if ((dicionarioTransformacaoParametros = (COSDictionary) dicionarioPermissoes
                    .getDictionaryObject("TransformParams")) == null) {
                p = 0;
            } else if ((permissao = (COSInteger) dicionarioTransformacaoParametros
                    .getDictionaryObject("P")) == null) {
                p = 0;
            } else {
                p = permissao.intValue();
            }
        }

        // P is matched against TipoRestricaoPDF ordinals, and values()[p] is indexed with it
        // below, so the enum order must line up with the DocMDP P values.
        if (p == TipoRestricaoPDF.DESABILITAR_QUALQUER_ALTERACAO.ordinal()) {
            throw new ExcecaoPDF("excecao.signer.pdf.inicializar.desabilitar.alteracao");
        }
        else if (p > 0) {
            // A document that is already certified with a P above zero rejects only a requested
            // restriction whose ordinal is above zero. Ordinal zero passes.
            if (tipoRestricao.ordinal() > 0) {
                throw new ExcecaoPDF("excecao.signer.pdf.inicializar.documento.certificacao",
                        MensagensPdf.getInstancia().getString(TipoRestricaoPDF.values()[p].getChave()));
            }
        }
    }

    /**
     * Does the same walk as validarRestricoesDocumento and returns the raw P value. It returns 0
     * when any link in the chain is absent.
     */
    private static int obterPermissaoDocumento(PDDocument documento) {
        COSDictionary perms;
        COSArray referencias;
        COSDictionary ref;
        COSDictionary transformParams;
        COSInteger p;

        //Verifica se há restrição para certificar
        if ((perms = (COSDictionary) documento.getDocumentCatalog().getCOSObject()
                .getDictionaryObject("Perms")) == null) {
            return 0;
        } else if ((perms = (COSDictionary) perms.getDictionaryObject("DocMDP")) == null) {
            return 0;
        } else if ((referencias = (COSArray) perms.getDictionaryObject("Reference")) == null
                || referencias.size() == 0) {
            return 0;
        } else {
            if (referencias.get(0) instanceof COSObject) {
                transformParams = (COSDictionary) ((COSObject) referencias.get(
                        0)).getDictionaryObject(COSName.getPDFName("TransformParams"));
            } else if ((ref = (COSDictionary) referencias.get(0)) == null) {
                return 0;
            } else {
                transformParams = (COSDictionary) ref.getDictionaryObject("TransformParams");
            }
            if (transformParams == null) {
                return 0;
            }
            if ((p = (COSInteger) transformParams.getDictionaryObject("P")) == null) {
                return 0;
            }
            return p.intValue();
        }
    }

    /**
     * Only the ADRC and ADRA profiles add catalog extensions. Entries that already exist are left
     * untouched.
     */
    private static void adicionarExtensoes(Perfil perfil, PDDocumentCatalog catalog) {
        boolean atualizarExtension = false;
        if (perfil == Perfil.ADRC || perfil == Perfil.ADRA) {
            COSDictionary extensionsCOS = (COSDictionary) catalog.getCOSObject().getItem("Extensions");

            // The catalog is flagged for an incremental save, because a newly created Extensions
            // dictionary is direct and gets written inside it.
            catalog.getCOSObject().setNeedToBeUpdated(true);

            if (extensionsCOS == null) {
                extensionsCOS = new COSDictionary();
                extensionsCOS.setDirect(true);
                catalog.getCOSObject().setItem(COSName.getPDFName("Extensions"), extensionsCOS);
                atualizarExtension = true;
            }
            if (extensionsCOS.getItem(COSName.getPDFName("ESIC")) == null) {

                // ESIC gets extension level 2 for both profiles. PBAD, at level 1, is added only
                // for ADRA.
                extensionsCOS.setItem(COSName.getPDFName("ESIC"), criarDicionarioExtensao(COSInteger.TWO));
                atualizarExtension = true;
            }
            if (perfil == Perfil.ADRA
                    && extensionsCOS.getItem(COSName.getPDFName("PBAD")) == null) {
                extensionsCOS.setItem(COSName.getPDFName("PBAD"), criarDicionarioExtensao(COSInteger.ONE));
                atualizarExtension = true;
            }

            // Extensions is flagged only when this call created or added something.
            extensionsCOS.setNeedToBeUpdated(atualizarExtension);
        }
    }

    /**
     * Builds a direct extension entry with BaseVersion 1.7 and the given level. It is flagged as
     * updated so an incremental save writes it.
     */
    private static COSDictionary criarDicionarioExtensao(COSInteger extensionLevel) {
        COSDictionary dicionario;
        dicionario = new COSDictionary();

        dicionario.setNeedToBeUpdated(true);
        dicionario.setDirect(true);

        dicionario.setItem(COSName.getPDFName("BaseVersion"), COSName.getPDFName("1.7"));
        dicionario.setItem(COSName.getPDFName("ExtensionLevel"), extensionLevel);
        return dicionario;
    }

}
