package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.enums.Perfil;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Wrapper para o Conjunto de Atributos de uma assinatura PDF.
 *
 */
public final class AttributeSet {

    public String entradaCerts;
    public final List<AtributoPDF> entries;
    /**
     * The role names are derived only by the sequence constructor and stay null otherwise.
     */
    private String entradaPA;
    private String entradaLPA;
    private String entradaAssinaturaLPA;

	/**
	 * Construtor de AttributeSet.
	 *
	 * @param entradaCerts
	 */
	public AttributeSet(String entradaCerts) {
		entries = new ArrayList<AtributoPDF>();

		this.entradaCerts = entradaCerts;

		entradaPA = null;
		entradaLPA = null;
		entradaAssinaturaLPA = null;
	}

	/**
	 * Construtor de AttributeSet.
	 */
	public AttributeSet() {
		// Leaves entradaCerts and the three role names null.
		entries = new ArrayList<AtributoPDF>();
	}

	/**
	 * Construtor de AttributeSet.
	 *
	 * @param values
	 */
	/* default */ AttributeSet(ASN1Sequence values) {
        entries = new ArrayList<AtributoPDF>();

        // Entries keep the sequence order. Names are tested with contains in this order, and only
        // the first match assigns a role. A later entry with the same role overwrites an earlier
        // one.
        for (int i = 0; i < values.size(); i++) {
            AtributoPDF entry = AtributoPDF.fromObject(values.getObjectAt(i));

            entries.add(entry);

            if (entry.name.contains(IdentificadoresAtributosPdf.CERT)) {
                entradaCerts = entry.name;
            } else if (entry.name.contains(IdentificadoresAtributosPdf.PBAD_POLICY_ARTIFACT)) {
                entradaPA = entry.name;
            } else if (entry.name.contains(IdentificadoresAtributosPdf.PBAD_LPA_ARTIFACT)) {
                entradaLPA = entry.name;
            } else if (entry.name.contains(IdentificadoresAtributosPdf.PBAD_LPA_SIGNATURE)) {
                entradaAssinaturaLPA = entry.name;
            }
        }
    }

	/**
	 * Retorna um objeto AttributeSet.
	 *
	 * @param values
	 * @return instância de AttributeSet
	 */
	private static AttributeSet from(Object values) {
        if (values instanceof AttributeSet) {
            return (AttributeSet) values;
        }

        if (values instanceof ASN1Sequence) {
            return new AttributeSet((ASN1Sequence) values);
        }

        throw new IllegalArgumentException(MensagensPdf.getInstancia().getString(
                "excecao.signer.pdf.instaciaObjeto.desconhecido", values.getClass().toString()));
    }

	/**
	 * Adiciona um atributo no conjunto de Atributos.
	 *
	 * @param entry
	 */
	public final void addEntry(AtributoPDF entry) {
        // Appends without a duplicate check. It does not update entradaCerts or the role names.
        entries.add(entry);
    }

    /**
     * @return the entries
     */
	private List<AtributoPDF> getEntries() {
        return entries;
    }

    /**
     * @return the entradaAssinaturaLPA
     */
	private String getEntradaAssinaturaLPA() {
        return entradaAssinaturaLPA;
    }

    /**
     * @return the entradaCerts
     */
	private String getEntradaCerts() {
        return entradaCerts;
    }

    /**
     * @return the entradaLPA
     */
	private String getEntradaLPA() {
        return entradaLPA;
    }

    /**
     * @return the entradaPA
     */
	private String getEntradaPA() {
        return entradaPA;
    }

    /**
     * @param profile
     * @param profileVersion
     * @return nome da entrada de CRLs para o perfil
     */
	private static String getCrlValidationName(Perfil profile, float profileVersion) {
        // Returns the CRL entry name. The plural form applies only to ADRA or ADRC at version 1.0;
        // every other profile or version gets the singular form.
        String crlName = IdentificadoresAtributosPdf.CRL;

        if ((profile == Perfil.ADRA) || (profile == Perfil.ADRC)) {
            // The float is compared exactly, so only a version of exactly 1 selects the plural
            // form.
            if (profileVersion == 1.0) {
                crlName = IdentificadoresAtributosPdf.CRLS;
            }
        }
        return crlName;
    }

    /**
     * @param profile
     * @param profileVersion
     * @return nome da entrada de OCSPs para o perfil
     */
	private static String getOcspValidationName(Perfil profile, float profileVersion) {
        // Same rule for OCSP: the plural form only for ADRA or ADRC at exactly 1.0.
        String ocspName = IdentificadoresAtributosPdf.OCSP;

        if ((profile == Perfil.ADRA) || (profile == Perfil.ADRC)) {
            if (profileVersion == 1.0) {
                ocspName = IdentificadoresAtributosPdf.OCSPS;
            }
        }
        return ocspName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public final String toString() {
        // Only the entries are printed; entradaCerts and the role names are left out.
        return entries.toString();
    }
}
