/*
 * Pairs an array of PersonBean with a project id in a Serializable holder with getters and
 * setters.
 */
package com.veldato.webservice.beans;

import java.io.Serializable;

public class ProjectPeople implements Serializable
{
    /**
     * A fixed stream id, so serialized forms stay readable while the class shape remains
     * compatible.
     */
    private static final long serialVersionUID = -2482134731520257927L;
 
    private PersonBean[] people;
    private String project_id;
    
    
    public ProjectPeople()
    {
        
    }

    public ProjectPeople(PersonBean[] people, String projectId)
    {
        // Stores the caller's array itself, not a copy, so later changes to its elements show
        // through getPeople.
        this.people = people;
        this.project_id = projectId;
    }

    public PersonBean[] getPeople()
    {
        return people;
    }

    public void setPeople(PersonBean[] people)
    {
        this.people = people;
    }

    public String getProject_id() {
        return project_id;
    }

    public void setProject_id(String project_id) {
        this.project_id = project_id;
    }
}
