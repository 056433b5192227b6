package io.galvafen.library.mvp.ui.mvp;

import io.galvafen.library.mvp.ui.mvp.integration.IRepositoryManager;

/**
 * Base of the models: keeps the repository manager the models obtain their Retrofit services from.
 */
public class BaseModel implements IModel {
    protected IRepositoryManager mRepositoryManager;

    public BaseModel(IRepositoryManager repositoryManager) {
        this.mRepositoryManager = repositoryManager;
    }
}
