package com.welroza.mediaeditor.editor.filter.gpuimage;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a list of filters. It does not draw them: the chains that take a group (GPUFilterGroup,
 * the blend filters) add its filters themselves, and the group itself draws as a plain filter.
 */
public class GPUImageFilterGroup extends GPUImageFilter {
    private final List<GPUImageFilter> filters;

    public GPUImageFilterGroup() {
        this(new ArrayList<>());
    }

    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
        this.filters = filters;
    }

    public void addFilter(GPUImageFilter filter) {
        filters.add(filter);
    }

    public List<GPUImageFilter> getFilters() {
        return filters;
    }
}
