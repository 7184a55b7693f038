/*
 * Reads the LPA artifacts stored as streams in the DSS, parses each one into an LPA and caches it
 * by PDF object number when loadData runs. verificar then looks up the artifact named by the given
 * dictionary's LPA artifact entry in that inherited cache. The inherited ok and concluido flags
 * report whether an artifact was found. An artifact whose next update falls before the
 * verification date keeps ok true, but it clears concluido and adds a warning.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.status.base.StatusAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.lpa.FabricaLPA;
import br.com.seldetra.signer.base.lpa.LPA;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;

/**
 *Classe para validação do uso do LPA na assinatura.
 */
public final class LpaArtifactValidator extends AbstractVerification {
	
	public LPA lpaArtifact;//Artefato LPA referenciado no DSS.
	
	public LpaArtifactValidator(COSDictionary dssDictionary) {
		// No chain manager is passed, because nothing in this validator uses one.
		super(null, dssDictionary);
	}

	@Override
	protected final void loadData(COSDictionary dssDictionary) {
		if(dssDictionary == null) {
			return;
		}
		
		COSArray lpaArtifacts = null;
		// The entry may be an array written inline or an indirect reference to one, so both forms
		// are unwrapped below.
		COSBase item = dssDictionary.getItem(IdentificadoresAtributosPdf.PBAD_LPA_ARTIFACTS);
		if(item instanceof COSArray) {
			lpaArtifacts = (COSArray) item;
		} else if(item instanceof COSObject) {
			lpaArtifacts = (COSArray) ((COSObject) item).getObject();
		} 
		
		if(lpaArtifacts != null) {
			COSObject lpaArtifactStreamRef;
			COSStream lpaArtifactStream;
			LPA lpaArtifact;
			
			// Each element must be a reference to a stream. A failed cast, read or parse skips
			// only that element, so one bad artifact does not stop the rest from loading.
			for(int i = 0; i < lpaArtifacts.size(); i++) {
				try {
					lpaArtifactStreamRef = (COSObject) lpaArtifacts.get(i);
					lpaArtifactStream = (COSStream) lpaArtifactStreamRef.getObject();
					try (InputStream lpaArtifactIn = lpaArtifactStream.createInputStream()) {
						// Artifacts are always parsed under the PADES standard, whatever the
						// settings say.
						lpaArtifact = FabricaLPA.getInstance().gerarLPA(IOUtils.toByteArray(lpaArtifactIn), Padrao.PADES);
					}
					// The key is the object number, so verificar can find the artifact through a
					// reference held in a different dictionary.
					cache.put(lpaArtifactStreamRef.getObjectNumber(), lpaArtifact);
				} catch (Exception e) {
					//Artefato inválido é ignorado.
				}
			}
		} 
	}
	
	private LPA getLpaArtifact() {
		return lpaArtifact;
	}
	
	@Override
	public final void verificar(StatusAbstract status, COSDictionary dssDictionary) {
		super.verificar(status, dssDictionary);
		// Cleared first, so an artifact from an earlier call is not reported for a dictionary that
		// has none.
		lpaArtifact = null;
		if(dssDictionary != null) { 
			// Only the first reference is looked up. A reference to an object that was not cached
			// gives null, which counts as not found.
			COSArray lpaArtifactRef = (COSArray) dssDictionary.getDictionaryObject(IdentificadoresAtributosPdf.PBAD_LPA_ARTIFACT);
			if(lpaArtifactRef != null)	
				lpaArtifact = (LPA) cache.get(((COSObject) lpaArtifactRef.get(0)).getObjectNumber());				
		}
		
		ok = lpaArtifact != null;
		concluido = lpaArtifact != null;
		// For example, if the next update is before the verification date, ok stays true,
		// concluido becomes false, and the status gets VALIDO_COM_ALERTA.
		if(ok && lpaArtifact.getProximaAtualizacao().before(verificationDate)) {
			concluido = false;
			addMessage("alerta.assinatura.atributo.lpaArtifact.expirado", StatusVerificacaoEnum.VALIDO_COM_ALERTA);
		}
	}
}
