/*
 * Merges several CMS signature streams into one and attaches the document to the merged result,
 * using a new CMSUtil on each call, so the service keeps no state between calls.
 */
package br.com.seldetra.hub.service;

import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.signer.cms.util.CMSUtil;

import java.io.InputStream;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Utilitário para operações gerais da aplicação
 */
@Service
public class UtilService {

    public InputStream juntarAssinaturas(List<InputStream> assinaturas, InputStream documento) throws ExcecaoCMS {
        CMSUtil cmsUtil = new CMSUtil();
        InputStream assinaturasJuntadas = cmsUtil.juntarAssinaturas(assinaturas);
        return cmsUtil.anexarDocumento(assinaturasJuntadas, documento);

    }

}
