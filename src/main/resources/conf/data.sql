-- Rows the code looks up by a fixed name and never creates itself, added after the tables
-- (RelationalAPI). Each insert is skipped when the named row exists, so running the file again
-- changes nothing.

-- Authentication: the service, password rule, password and account profiles, and roles named by callers.
INSERT INTO AaaService (NAME) VALUES ('System') ON CONFLICT DO NOTHING;
INSERT INTO AaaPasswordRule (NAME) VALUES ('Normal') ON CONFLICT DO NOTHING;
INSERT INTO AaaPasswordProfile (NAME, PASSWDRULE_ID) SELECT p.NAME, r.PASSWDRULE_ID FROM (VALUES ('Profile 1'), ('Profile 2'), ('Lock_Out_Profile')) AS p (NAME) CROSS JOIN AaaPasswordRule r WHERE r.NAME = 'Normal' ON CONFLICT DO NOTHING;
INSERT INTO AaaAccAdminProfile (NAME) VALUES ('Profile 2'), ('Lock_Out_Profile') ON CONFLICT DO NOTHING;
INSERT INTO AaaRole (NAME) VALUES ('Administrator'), ('DomainUser'), ('Admin') ON CONFLICT DO NOTHING;
