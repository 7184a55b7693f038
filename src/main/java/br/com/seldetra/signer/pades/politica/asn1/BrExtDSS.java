package br.com.seldetra.signer.pades.politica.asn1;

import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AttributeIds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;

public class BrExtDSS implements Serializable {

  private static final long serialVersionUID = 7844938345060434382L;

  public final List<PdfEntry> mandatedEntries = new ArrayList<PdfEntry>();

  public VRIDictionary vriDictionary;

  private String entradaCerts;

  private String entradaCRLs;

  private String entradaPAs;

  private String entradaLPAs;

  private String entradaAssinaturasLPAs;

  /**
   * Objeto que representa as entradas a serem inseridas
   * no DSS Dictionary via extensão utilizando o padrão ASN1
   * */
  public BrExtDSS() {
  }

  /**
   * Objeto que representa as entradas a serem inseridas
   * no DSS Dictionary via extensão utilizando o padrão ASN1
   * */

  public BrExtDSS(String entradaCerts, String entradaCRLs) {
    // The PA, LPA and LPA-signature entries stay null, and mandatedEntries starts empty.
    this.entradaCerts = entradaCerts;
    this.entradaCRLs = entradaCRLs;
    entradaPAs = null;
    entradaLPAs = null;
    entradaAssinaturasLPAs = null;
  }

  /**
   * Objeto que representa as entradas a serem inseridas
   * no DSS Dictionary via extensão utilizando o padrão ASN1
   * */
  private BrExtDSS(ASN1Sequence sequence) {

    // Element 1 must be an OCTET STRING. This cast is outside the try, so any other type throws
    // ClassCastException to the caller.
    DEROctetString os = (DEROctetString) sequence.getObjectAt(1);

    byte[] dtSeqEncoded = os.getOctets();

    ASN1Sequence dtSeq;
    try {
      // The octets hold a DER sequence. Element 0 lists the DSS entries and an optional element 1
      // holds the VRI dictionary.
      dtSeq = (ASN1Sequence) ASN1Primitive.fromByteArray(dtSeqEncoded);

      ASN1Sequence directoryEntries = (ASN1Sequence) dtSeq.getObjectAt(0);
      for (int i = 0; i < directoryEntries.size(); i++) {
        PdfEntry entry = PdfEntry.fromObject(directoryEntries.getObjectAt(i));
        mandatedEntries.add(entry);
        // IDs are matched by substring in this order, so an ID containing several tokens is
        // recorded only by the first branch that matches. Every entry is kept in mandatedEntries
        // whether it matches or not.
        if (entry.pdfEntryID.contains(AttributeIds.DSS_CERTS)) {
          entradaCerts = entry.pdfEntryID;
        } else if (entry.pdfEntryID.contains(AttributeIds.DSS_POLICY_ARTIFACT)) {
          entradaPAs = entry.pdfEntryID;
        } else if (entry.pdfEntryID.contains(AttributeIds.DSS_LPA)) {
          entradaLPAs = entry.pdfEntryID;
        } else if (entry.pdfEntryID.contains(AttributeIds.DSS_LPA_SIGNATURE)) {
          entradaAssinaturasLPAs = entry.pdfEntryID;
        } else if (entry.pdfEntryID.contains("Validation")) {
          // Any ID containing "Validation" sets the CRL entry to the fixed name "CRLs" rather than
          // to the ID itself.
          entradaCRLs = AttributeIds.DSS_CRLS;
        }
      }
      if (dtSeq.size() > 1) {
        vriDictionary = VRIDictionary.fromObject(dtSeq.getObjectAt(1));
      }
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Factory method
   **/
  public static BrExtDSS fromObject(Object object) {

    if (object instanceof BrExtDSS) {
      return (BrExtDSS) object;
    }
    if (object instanceof ASN1Sequence) {
      return new BrExtDSS((ASN1Sequence) object);
    }
    // A null argument also reaches this line and throws NullPointerException from getClass.
    throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", new Object[] {object.getClass().toString()}));
  }

  /**
   * Adiciona valores ao Objeto
   **/
  public final void addEntry(PdfEntry entry) {
    // Entries are appended without checking for duplicates.
    mandatedEntries.add(entry);
  }

  /**
   * Adiciona valores ao Objeto
   **/
  private void setVriDictionary(VRIDictionary vri) {
    vriDictionary = vri;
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
  private VRIDictionary getVriDictionary() {
    return vriDictionary;
  }

  /**
   * Retorna o Objeto
   **/
  private String getEntradaAssinaturasLPAs() {
    return entradaAssinaturasLPAs;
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
  private String getEntradaLPAs() {
    return entradaLPAs;
  }

  /**
   * Retorna o Objeto
   **/
  private String getEntradaPAs() {
    return entradaPAs;
  }

  /**
   * Retorna o Objeto
   **/
  private String getEntradaCRLs() {
    return entradaCRLs;
  }

  /**
   * @inheritDoc
   * */
  @Override
  public String toString() {
    String strOut = "[";
    for (PdfEntry entry : mandatedEntries) {
      // Each entry is followed by ", ", so two entries and no VRI print as "[A=x, B, ]".
      strOut += entry.toString() + ", ";
    }
    if (vriDictionary != null) {
      strOut += vriDictionary.toString();
    }
    strOut += "]";
    
    return strOut;
  }

}
