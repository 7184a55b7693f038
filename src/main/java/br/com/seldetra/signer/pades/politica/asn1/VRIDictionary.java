package br.com.seldetra.signer.pades.politica.asn1;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AttributeIds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Sequence;

/** Classe de requerimento ASN1 para extensão VRIDictionary do PDF */
public class VRIDictionary implements Serializable {

  private static final long serialVersionUID = 1218117360346244107L;

  /**
   * Objeto que representa qual entrada no Dicionário de assinaturas será obrigatoria via extensão utilizando o
   * padrão ASN1
   **/
  public final List<PdfEntry> mandatedEntries = new ArrayList<PdfEntry>();

  /**
   * Objeto que representa se o Certificado será obrigatorio no dicionario via
   * extensão utilizando o padrão ASN1
   **/
  public String entradaCerts;

  /**
   * Objeto que representa se o Pa será obrigatorio no dicionario via extensão
   * utilizando o padrão ASN1
   **/
  private String entradaPA;

  /**
   * Objeto que representa se o LPA será obrigatorio no dicionario via extensão
   * utilizando o padrão ASN1
   **/
  private String entradaLPA;

  /**
   * Objeto que representa se ASSINATURA_LPA será obrigatorio no dicionario via
   * extensão utilizando o padrão ASN1
   **/
  private String entradaAssinaturaLPA;

  /**
   * Objeto que representa as entradas a serem inseridas ou validadas no
   * Dicionário de assinaturas via extensão utilizando o padrão ASN1
   * */
  public VRIDictionary(String entradaCerts) {
    // mandatedEntries starts empty, and the PA, LPA and LPA-signature entries stay null.
    this.entradaCerts = entradaCerts;
    entradaPA = null;
    entradaLPA = null;
    entradaAssinaturaLPA = null;
  }

  /**
   * Objeto que representa as entradas a serem inseridas ou validadas no
   * Dicionário de assinaturas via extensão utilizando o padrão ASN1
   * */
  public VRIDictionary() {
  }

  /**
   * Objeto que representa as entradas a serem inseridas ou validadas no
   * Dicionário de assinaturas via extensão utilizando o padrão ASN1
   * */
  private VRIDictionary(ASN1Sequence sequence) {
    // Unlike BrExtDSS, each element of the sequence is an entry directly, with no OCTET STRING
    // wrapping.
    for (int i = 0; i < sequence.size(); i++) {
      PdfEntry entry = PdfEntry.fromObject(sequence.getObjectAt(i));
      mandatedEntries.add(entry);
      // IDs are matched by substring in this order, so an ID containing several tokens is recorded
      // only by the first branch that matches. Every entry is kept in mandatedEntries.
      if (entry.pdfEntryID.contains(AttributeIds.VRI_CERT)) {
        entradaCerts = entry.pdfEntryID;
      } else if (entry.pdfEntryID.contains(AttributeIds.VRI_POLICY_ARTIFACT)) {
        entradaPA = entry.pdfEntryID;
      } else if (entry.pdfEntryID.contains(AttributeIds.VRI_LPA)) {
        entradaLPA = entry.pdfEntryID;
      } else if (entry.pdfEntryID.contains(AttributeIds.VRI_LPA_SIGNATURE)) {
        entradaAssinaturaLPA = entry.pdfEntryID;
      }
    }
  }

  /**
   * Factory method
   **/
  public static VRIDictionary fromObject(Object object) {

    if (object instanceof VRIDictionary) {
      return (VRIDictionary) object;
    }
    if (object instanceof ASN1Sequence) {
      return new VRIDictionary((ASN1Sequence) object);
    }
    // A null argument also reaches this line and throws NullPointerException from getClass.
    throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", new Object[] { object.getClass().toString()}));
  }

  /**
   * Adiciona valores ao Objeto
   **/
  public final void addEntry(PdfEntry entry) {
    // Entries are appended without checking for duplicates, so equal IDs can appear twice.
    mandatedEntries.add(entry);
  }

  /**
   * Retorna o Objeto
   **/
  private List<PdfEntry> getMandatedEntries() {
    return mandatedEntries;
  }

  /**
   * Retorna o Objeto
   **/
  private String getEntradaAssinaturaLPA() {
    return entradaAssinaturaLPA;
  }

  /**
   * Retorna o Objeto
   **/
  private String getEntradaCerts() {
    return entradaCerts;
  }

  /**
   * Retorna o Objeto
   **/
  private String getEntradaLPA() {
    return entradaLPA;
  }

  /**
   * Retorna o Objeto
   **/
  private String getEntradaPA() {
    return entradaPA;
  }

  /**
   * Retorna o nome do recurso de Validação de CRL para ser inserido na DSS no diretorio VRI
   **/
  public static String getCrlValidationName(Perfil perfil, float iccpbrVersion) {
    // The DSS name "CRLs" is returned only for ADRA or ADRC with a version of exactly 1. ADRC at 1.0f
    // gets it, while ADRC at 1.1f, or another profile at 1, gets the default name.
    if ((perfil == Perfil.ADRA || perfil == Perfil.ADRC) && iccpbrVersion == 1) {
      return AttributeIds.DSS_CRLS;
    }
    return AttributeIds.VRI_CRL;
  }

  /**
   * Retorna o nome do recurso de Validação de OCSP para ser inserido na DSS no diretorio VRI
   **/
  public static String getOcspValidationName(Perfil perfil, float iccpbrVersion) {
    // The same rule applies as for CRL: only ADRA or ADRC at exactly version 1 gets the DSS name
    // "OCSPs".
    if ((perfil == Perfil.ADRA || perfil == Perfil.ADRC) && iccpbrVersion == 1) {
      return AttributeIds.DSS_OCSPS;
    }
    return AttributeIds.VRI_OCSP;
  }

  /**
   * @inheritDoc
   * */
  @Override
  public String toString() {
    return mandatedEntries.toString();
  }
}
