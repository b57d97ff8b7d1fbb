-- Entidades de ejemplo: 1 y 2 de tipo 02, 3 tutor (tipo 06).
RUNSCRIPT FROM 'classpath:/agenda.sql';
INSERT INTO SEG_ENTI_GEST (ETG_IDE, ETG_COD, ETG_NOM, ETG_TIP, ETG_SUB) VALUES (1, 'E01', 'Entidad uno', '02', '01');
INSERT INTO SEG_ENTI_GEST (ETG_IDE, ETG_COD, ETG_NOM, ETG_TIP, ETG_SUB) VALUES (2, 'E02', 'Entidad dos', '02', '01');
INSERT INTO SEG_ENTI_GEST (ETG_IDE, ETG_COD, ETG_NOM, ETG_TIP, ETG_SUB) VALUES (3, 'T03', 'Tutor tres', '06', '01');
