package com.pelvofen.bdt.transform;

import com.pelvofen.bdt.transform.dao.TransformationDetailsDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads stored transformation details through TransformationDetailsDao.
 */
@Service
public class TransformationDetailService {

    @Autowired
    private TransformationDetailsDao transformationDetailsDao;

    /**
     * Details of the latest execution of transformation id owned by username, or null if there is
     * none.
     */
    public TransformationDetailsInfo getTransformationDetails(String username, String id) {
        return transformationDetailsDao.getTransformationDetailsInfo(username, id);
    }

    /**
     * True if details with this id are stored, whoever owns them.
     */
    public boolean hasTransformationId(String id) {
        return transformationDetailsDao.hasTransformationId(id);
    }
}
