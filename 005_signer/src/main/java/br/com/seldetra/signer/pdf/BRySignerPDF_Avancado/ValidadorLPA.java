package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.pdf.politica.PoliticaAssinaturaPDFBasica;
import java.util.Date;

import br.com.seldetra.comuns.status.base.StatusAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.lpa.FabricaLPA;
import br.com.seldetra.signer.base.lpa.LPA;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;

/**
 *Classe para validação do uso do LPA na assinatura.
 */
public final class ValidadorLPA extends VerificationBase {
	
	public LPA lpa;//Artefato LPA referenciado no DSS.
	
	public ValidadorLPA(COSDictionary dssDictionary) {
		super(null, dssDictionary);
	}

	/**
	 * Parses every LPA artifact stream in the DSS as a PAdES LPA and caches it by object number;
	 * unreadable entries are left out.
	 */
	@Override
	protected final void load(COSDictionary dssDictionary) {
		if(dssDictionary == null) {
			return;
		}
		
		COSArray lpaArtifacts = null;
		COSBase item = dssDictionary.getItem(AttributeIds.DSS_LPA);
		if(item instanceof COSArray) {
			lpaArtifacts = (COSArray) item;
		} else if(item instanceof COSObject) {
			lpaArtifacts = (COSArray) ((COSObject) item).getObject();
		} 
		
		if(lpaArtifacts != null) {
			COSObject lpaArtifactStreamRef;
			COSStream lpaArtifactStream;
			LPA lpa;
			
			for(int i = 0; i < lpaArtifacts.size(); i++) {
				try {
					lpaArtifactStreamRef = (COSObject) lpaArtifacts.get(i);
					lpaArtifactStream = (COSStream) lpaArtifactStreamRef.getObject();
					lpa = FabricaLPA.getInstance().gerarLPA(IOUtils.toByteArray(lpaArtifactStream.createInputStream()), Padrao.PADES);
					cachedObjects.put(lpaArtifactStreamRef.getObjectNumber(), lpa);
				} catch (Exception e) {
					//Artefato inválido é ignorado.
				}
			}
		} 
	}
	
	private LPA getLpaArtifact() {
		return lpa;
	}
	
	public final void validar(StatusAbstract status, COSDictionary dssDictionary) {
		super.setStatus(status, dssDictionary);
		// Reset so an artifact from a previous call does not survive a DSS without a reference.
		lpa = null;
		if(dssDictionary != null) { 
			COSArray lpaArtifactRef = (COSArray) dssDictionary.getDictionaryObject(AttributeIds.VRI_LPA);
			// Only the first reference is used; one that is not in the cachedObjects leaves the artifact
			// null.
			if(lpaArtifactRef != null)	
				lpa = (LPA) cachedObjects.get(((COSObject) lpaArtifactRef.get(0)).getObjectNumber());				
		}
		
		// verified only means an artifact was found. completed also drops when the artifact's next
		// update is before the verification date, which is reported as a warning, not an error.
		verified = lpa != null;
		completed = lpa != null;
		if(verified && lpa.getProximaAtualizacao().before(verificationDate)) {
			completed = false;
			registerMessage("alerta.assinatura.atributo.lpa.expirado", StatusVerificacaoEnum.VALIDO_COM_ALERTA);
		}
	}
	public final void definirData(final Date data) {
		setVerificationDate(data);
	}

	/** LPA presente e dentro do prazo de atualizacao. */
	public final boolean isLpaValida() {
		return completed;
	}

	/** Artefato de LPA referenciado no VRI. */
	public final boolean temArtefato() {
		return verified;
	}
}
