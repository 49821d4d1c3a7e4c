/*
 * Serializable holder for one project's name, id and coordinate, so a project can be passed whole,
 * for example in an Intent extra.
 */
package com.privovia.workersign.domain;

import java.io.Serializable;

public class ProjectInfo implements Serializable {
    /**
     * Fixed so that serialized forms keep loading after the class gains or loses fields.
     */
    private static final long serialVersionUID = 1L;

    private String projectName;
    private String projectId;
    private String projectCoordinate;// 工程坐标

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getProjectCoordinate() {
        return projectCoordinate;
    }

    public void setProjectCoordinate(String projectCoordinate) {
        this.projectCoordinate = projectCoordinate;
    }
}
