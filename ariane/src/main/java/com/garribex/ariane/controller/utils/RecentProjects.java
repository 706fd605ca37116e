/*
 * JAXB root for the recent-project list, written as a ClassRecentProjects element holding a
 * RecentProjects wrapper with one RecentProject element per entry.
 */
package com.garribex.ariane.controller.utils;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;

@XmlRootElement(name = "ClassRecentProjects")
public final class RecentProjects {
    @XmlElementWrapper(name = "RecentProjects")
    @XmlElement(name = "RecentProject")
    public final ArrayList<RecentProject> listProjects = new ArrayList<>();

}
