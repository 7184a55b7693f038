package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.pdf.politica.PoliticaAssinaturaPDFBasica;
import java.util.Date;

import br.com.seldetra.comuns.status.base.StatusAbstract;
import br.com.seldetra.signer.base.lpa.LPA;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.pades.politica.PoliticaAssinaturaPAdES;

import java.text.SimpleDateFormat;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;

/**
 *Classe para validação da política de assinatura presente no DSS.
 */
public final class ValidadorPoliticaAssinatura extends VerificationBase {
	
	private SimpleDateFormat dateFormat;
	public PoliticaAssinatura politica;//Politica para analise.	
	public LPA lpa;
	
	public ValidadorPoliticaAssinatura(COSDictionary dssDictionary) {
		super(null, dssDictionary);
		new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	}
	
	private void setLpa(LPA lpa) {
		this.lpa = lpa;
	}

	/**
	 * Parses each politica stream as a PAdES politica and caches it by object number; invalid policies
	 * are skipped.
	 */
	@Override
	protected final void load(COSDictionary dssDictionary) {
		if(dssDictionary == null) {
			return;
		}
		
		COSArray policies = null;
		COSBase item = dssDictionary.getItem(AttributeIds.DSS_POLICY_ARTIFACT);
		if(item instanceof COSArray) {
			policies = (COSArray) item;
		} else if(item instanceof COSObject) {
			policies = (COSArray) ((COSObject) item).getObject();
		} 
		
		if(policies != null) {
			COSObject policyStreamRef;
			COSStream policyStream;
			
			for(int i = 0; i < policies.size(); i++) {
				try {
					policyStreamRef = (COSObject) policies.get(i);
					policyStream = (COSStream) policyStreamRef.getObject();
					PoliticaAssinaturaPAdES politica = new PoliticaAssinaturaPAdES(IOUtils.toByteArray(policyStream.createInputStream()));
					cachedObjects.put(policyStreamRef.getObjectNumber(), politica);
				} catch (Exception e) {
					//Politica inválida é ignorada.
				}
			}
		}
	}
	
	private PoliticaAssinatura getPolicy() {
		return politica;
	}
	
	public final void validar(StatusAbstract status, COSDictionary dssDictionary) {
		super.setStatus(status, dssDictionary);
		// politica is not reset here, so a DSS without a reference keeps the politica from a previous
		// call.
		if(dssDictionary != null) { 
			COSArray policyRef = (COSArray) dssDictionary.getDictionaryObject(AttributeIds.VRI_POLICY_ARTIFACT);
			if(policyRef != null)	
				politica = (PoliticaAssinaturaPAdES) cachedObjects.get(((COSObject) policyRef.get(0)).getObjectNumber());				
		}
		
		// verified only means a politica is present. completed also drops when an LPA is set and holds no
		// information for the politica OID.
		verified = politica != null;
		completed = politica != null;
		if(verified && lpa != null) {
			if(lpa.getInformacoesPolitica(politica.getOid()) == null) {
				//Política não disponibilizada no LPA
				completed = false;
			} 
		}
	}
	
	public final void definirData(final Date data) {
		setVerificationDate(data);
	}

	/** Politica presente e listada na LPA. */
	public final boolean isValida() {
		return completed;
	}

	/** Artefato de politica referenciado no VRI. */
	public final boolean temArtefato() {
		return verified;
	}
}
