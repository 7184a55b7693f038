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
public class BrExtMandatedDocTSEntries implements Serializable {

  private static final long serialVersionUID = -8472477611135126765L;

  /**
   * Entradas a serem inseridas ou validadas no Dicionário de assinaturas via
   * extensão utilizando o padrão ASN1
   **/
  private List<PdfEntry> mandatePdfSigDicEntries;

  /**
   * Valor da entrada Type exigida via extensão utilizando o padrão ASN1
   **/
  public String type;

  /**
   * Objeto que representa o subFilter o qual as entradas de assinaturas pdf
   * serão utilizadas como parametro via extensão utilizando o padrão ASN1
   **/
  public String subFilter;

  /**
   * Objeto que representa as entradas de assinaturas pdf a serem inseridas ou
   * validadas via extensão utilizando o padrão ASN1
   **/
  public BrExtMandatedDocTSEntries(String type, String subFilter) {
    this.type = type;
    this.subFilter = subFilter;
    // The list starts empty, so addEntry can be used right away.
    mandatePdfSigDicEntries = new ArrayList<PdfEntry>();
  }

  /**
   * Objeto que representa as entradas de assinaturas pdf a serem inseridas ou
   * validadas via extensão utilizando o padrão ASN1
   **/
  private BrExtMandatedDocTSEntries(ASN1Sequence sequence) {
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
        // Matching is by substring and Type is checked first. The entry's value is stored, not its
        // ID, and a later matching entry overwrites an earlier one.
        if (entry.pdfEntryID.contains(COSName.TYPE.getName())) {
          type = entry.pdfEntryValue;
        } else if (entry.pdfEntryID.contains(COSName.SUB_FILTER.getName())) {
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
  public static BrExtMandatedDocTSEntries fromObject(Object object) {
    if (object instanceof BrExtMandatedDocTSEntries) {
      return (BrExtMandatedDocTSEntries) object;
    }
    if (object instanceof ASN1Sequence) {
      return new BrExtMandatedDocTSEntries((ASN1Sequence) object);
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
   * Retorna o Objeto
   **/
  private String getSubFilter() {
    return subFilter;
  }

  /**
   * Retorna o Objeto
   **/
  private String getType() {
    return type;
  }

  /**
   * @inheritDoc
   * */
  @Override
  public String toString() {
    return mandatePdfSigDicEntries.toString();
  }
}
