/*
 * Parses each policy artifact stream in the DSS into a PAdES signature policy and caches it by
 * object number. verificar picks the policy referenced by the given dictionary's policy artifact
 * entry. ok and concluido report whether that policy was found. If an LPA has been assigned,
 * concluido is also cleared when the LPA has no information for the policy's OID.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.status.base.StatusAbstract;
import br.com.seldetra.signer.base.lpa.LPA;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.pades.politica.PoliticaAssinaturaPAdES;

import java.io.InputStream;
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
public final class SignaturePolicyValidator extends AbstractVerification {
	
	private SimpleDateFormat dateFormat;
	/**
	 * verificar overwrites this only when the dictionary holds a reference, so otherwise the value
	 * from an earlier call remains.
	 */
	public PoliticaAssinatura policy;//Politica para analise.	
	/**
	 * Optional. While it is null, the LPA cross-check in verificar is skipped.
	 */
	public LPA lpa;
	
	public SignaturePolicyValidator(COSDictionary dssDictionary) {
		super(null, dssDictionary);
		new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	}
	
	private void setLpa(LPA lpa) {
		this.lpa = lpa;
	}

	@Override
	protected final void loadData(COSDictionary dssDictionary) {
		if(dssDictionary == null) {
			return;
		}
		
		COSArray policies = null;
		// Like the other DSS entries, this may be written inline or held behind an indirect
		// reference.
		COSBase item = dssDictionary.getItem(IdentificadoresAtributosPdf.PBAD_POLICY_ARTIFACTS);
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
					// The finally block closes the stream even when parsing fails. The exception
					// still reaches the outer catch, and that entry is skipped.
					InputStream policyInput = policyStream.createInputStream();
					try {
						PoliticaAssinaturaPAdES policy = new PoliticaAssinaturaPAdES(IOUtils.toByteArray(policyInput));
						cache.put(policyStreamRef.getObjectNumber(), policy);
					} finally {
						policyInput.close();
					}
				} catch (Exception e) {
					//Politica inválida é ignorada.
				}
			}
		}
	}
	
	private PoliticaAssinatura getPolicy() {
		return policy;
	}
	
	@Override
	public final void verificar(StatusAbstract status, COSDictionary dssDictionary) {
		super.verificar(status, dssDictionary);
		if(dssDictionary != null) { 
			COSArray policyRef = (COSArray) dssDictionary.getDictionaryObject(IdentificadoresAtributosPdf.PBAD_POLICY_ARTIFACT);
			// Only the first reference is used. The cached object is cast to the PAdES policy type
			// that loadData stores.
			if(policyRef != null)	
				policy = (PoliticaAssinaturaPAdES) cache.get(((COSObject) policyRef.get(0)).getObjectNumber());				
		}
		
		ok = policy != null;
		concluido = policy != null;
		if(ok && lpa != null) {
			// A policy OID not found in the LPA clears concluido but leaves ok true, and no
			// message is added.
			if(lpa.getInformacoesPolitica(policy.getOid()) == null) {
				//Política não disponibilizada no LPA
				concluido = false;
			} 
		}
	}
	
}
