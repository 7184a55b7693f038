package br.com.seldetra.signer.pades.politica.asn1;

import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;

/** Classe de requerimento ASN1 para extensão Pdf */
public class BrExtMandatedPdfSigDicEntries implements Serializable {

  private static final long serialVersionUID = 8216971171692518348L;

  /**
   * Entradas a serem inseridas ou validadas no Dicionário de assinaturas via
   * extensão utilizando o padrão ASN1
   **/
  private List<PdfEntry> mandatePdfSigDicEntries;

  /**
   * Valor da entrada Filter exigida via extensão utilizando o padrão ASN1
   **/
  public String filter;

  /**
   * Objeto que representa o subFilter o qual as entradas de assinaturas pdf
   * serão utilizadas como parametro via extensão utilizando o padrão ASN1
   **/
  public String subFilter;

  /**
   * Objeto que representa as entradas de assinaturas pdf a serem inseridas ou
   * validadas via extensão utilizando o padrão ASN1
   **/
  public BrExtMandatedPdfSigDicEntries(String filter, String subFilter) {
    this.filter = filter;
    this.subFilter = subFilter;
    // The list starts empty, so addEntry and containsEntry can be used right away.
    mandatePdfSigDicEntries = new ArrayList<PdfEntry>();
  }

  /**
   * Objeto que representa as entradas de assinaturas pdf a serem inseridas ou
   * validadas via extensão utilizando o padrão ASN1
   **/
  private BrExtMandatedPdfSigDicEntries(ASN1Sequence sequence) {
    // Element 1 must be an OCTET STRING holding a DER sequence in which every element is an entry.
    DEROctetString os = (DEROctetString) sequence.getObjectAt(1);
    byte[] dtSeqEncoded = os.getOctets();
    ASN1Sequence dtSeq;
    try {
      dtSeq = (ASN1Sequence) ASN1Primitive.fromByteArray(dtSeqEncoded);
      // The list is created even when the decoded sequence is empty.
      mandatePdfSigDicEntries = new ArrayList<PdfEntry>();
      for (int i = 0; i < dtSeq.size(); i++) {
        PdfEntry entry = PdfEntry.fromObject(dtSeq.getObjectAt(i));
        mandatePdfSigDicEntries.add(entry);
        // Unlike the timestamp entries, Filter and SubFilter are matched by exact ID, so
        // "SubFilter" never sets filter. A later match overwrites an earlier one.
        if (COSName.FILTER.getName().equals(entry.pdfEntryID)) {
          filter = entry.pdfEntryValue;
        } else if (COSName.SUB_FILTER.getName().equals(entry.pdfEntryID)) {
          subFilter = entry.pdfEntryValue;
        }
      }
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Factory method
   **/
  public static BrExtMandatedPdfSigDicEntries fromObject(Object object) {

    if (object instanceof BrExtMandatedPdfSigDicEntries) {
      return (BrExtMandatedPdfSigDicEntries) object;
    }
    if (object instanceof ASN1Sequence) {
      return new BrExtMandatedPdfSigDicEntries((ASN1Sequence) object);
    }
    throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", new Object[] {object.getClass().toString()}));
  }

  /**
   * Adiciona valores ao Objeto
   **/
  public final void addEntry(PdfEntry entry) {
    mandatePdfSigDicEntries.add(entry);
  }

  /**
   * Retorna o Objeto
   **/
  private List<PdfEntry> getMandatePdfSigDicEntries() {
    return mandatePdfSigDicEntries;
  }

  /**
   * Retorna boolean indicando se lista preenchida cotem parametro
   **/
  public final boolean containsEntry(String entryId) {
    // Compares IDs exactly and case-sensitively and ignores values, so "Filter" does not match
    // "SubFilter".
    for (PdfEntry s : mandatePdfSigDicEntries) {
      if (s.pdfEntryID.equals(entryId)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Retorna o Objeto
   **/
  private String getFilter() {
    return filter;
  }

  /**
   * Retorna o Objeto
   **/
  private String getSubFilter() {
    return subFilter;
  }

  /**
   * @inheritDoc
   * */
  @Override
  public String toString() {
    return mandatePdfSigDicEntries.toString();
  }
}
