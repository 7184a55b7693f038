package br.com.seldetra.signer.base.enums;

/**
 * Atributos opcionais dos padrões avançados de assinatura Digtal.
 */
public enum AtributoOpcional {
  /**
   * The second value is the element name used in XML signatures for the same attribute.
   */
  CARIMBO_ASSINATURA("1.2.840.113549.1.9.16.2.14", "SignatureTimeStamp"),
  REFERENCIA_CERTIFICADOS("1.2.840.113549.1.9.16.2.21", "CompleteCertificateRefs"),
  REFERENCIA_REVOGACAO("1.2.840.113549.1.9.16.2.22", "CompleteRevocationRefs"),
  VALORES_CERTIFICADOS("1.2.840.113549.1.9.16.2.23", "CertificateValues"),
  VALORES_REVOGACAO("1.2.840.113549.1.9.16.2.24", "RevocationValues"),
  CARIMBO_REFERENCIAS("1.2.840.113549.1.9.16.2.25", "SigAndRefsTimeStamp"),
  CARIMBO_ARQUIVAMENTO("1.2.840.113549.1.9.16.2.48", "ArchiveTimeStamp"),
  /**
   * These constants have no OID and no XML tag, so both getters return null for them.
   */
  CARIMBO_DOC(null, null),
  PADES_PA(null, null),
  PADES_LPA(null, null),
  PADES_ASSINATURA_LPA(null, null);

  private String oid;
  private String tagXML;

  /**
   * Constroi objeto.
   * 
   * @param oid OID do atributo opcional.
   * @param tagXML Tag XML do atributo opcional.
   */
  private AtributoOpcional (String oid, String tagXML) {
    this.oid = oid;
    this.tagXML = tagXML;
  }

  public final String getOid() {
    return oid;
  }

  public final String getTagXML() {
    return tagXML;
  }
}
